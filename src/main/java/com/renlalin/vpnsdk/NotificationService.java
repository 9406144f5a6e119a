package com.renlalin.vpnsdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plans NotificationsReceiver's task from the launch time while running, and cancels it when
 * stopped.
 */
public class NotificationService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationsReceiver.planTask(this, System.currentTimeMillis() / 1000L, true);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        NotificationsReceiver.cancelTask(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
