/*
 * Runs NotificationScheduler from an alarm and then sets the alarm again about five seconds ahead,
 * so the check repeats for as long as the chain goes on. Each alarm carries the launch time and
 * the launch flag. onReceive passes them to the scheduler and plans the next alarm with the same
 * launch time and the flag as processLaunch left it.
 */
package com.renlalin.vpnsdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationsReceiver extends BroadcastReceiver {
    public NotificationsReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Long launch_ts = intent.getLongExtra("m_launch_ts", 0L);
        Boolean bLaunch = intent.getBooleanExtra("m_bLaunch", false);
        NotificationScheduler ns = new NotificationScheduler(context, bLaunch);
        ns.processLaunch(launch_ts);
        planTask(context,launch_ts, ns.isLaunched());

    }

    public static void planTask(Context context, Long launch_ts, Boolean bLaunch) {
        Intent alarmIntent = new Intent(context, NotificationsReceiver.class);
        alarmIntent.putExtra("m_launch_ts", launch_ts);
        alarmIntent.putExtra("m_bLaunch", bLaunch);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 on the same component gives one shared PendingIntent. FLAG_CANCEL_CURRENT
        // replaces any earlier one along with its extras, so the newest launch time and flag are
        // the ones delivered.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmManager != null)
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (5000), pendingIntent);
        }
    }

    public static void cancelTask(Context context)
    {
        Intent alarmIntent = new Intent(context, NotificationsReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (alarmManager != null)
        {
            alarmManager.cancel(pendingIntent);
        }
    }
}
