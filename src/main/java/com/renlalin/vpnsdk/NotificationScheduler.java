/*
 * Decides on each run whether to ask for fresh notification settings, show a pending notification,
 * or only move timestamps, and reports each decision as a broadcast limited to this package. The
 * constructor loads NotificationsConfig from a JSON file in the cache directory, or uses defaults,
 * and then takes expiry and status from the stored account. processLaunch reads and changes that
 * config and writes it back with saveConfig. Install time and click id live in the
 * RegistryDbHelper table. Each new scheduler rereads the file, so writeNextTimes and processLaunch
 * see each other's changes only through it.
 */
package com.renlalin.vpnsdk;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.google.gson.Gson;
import com.renlalin.vpnsdk.rest.NotificationsConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

public final class NotificationScheduler {
    private Context context;
    private NotificationsConfig config;
    /**
     * Stays true during the run that follows an app launch until processLaunch clears it;
     * NotificationsReceiver passes the value on to the next alarm.
     */
    private boolean launched;
    private RegistryDbHelper registry;

    public boolean isLaunched()
    {
        return launched;
    }

    public NotificationScheduler(Context context, boolean bLaunch)
    {
        launched = bLaunch;
        this.context = context;
        registry = new RegistryDbHelper(context);

        String configText = readCachedConfig();
        if (configText != null)
        {
            config = NotificationsConfig.fromJson(configText);
        }
        else
        {
            config = new NotificationsConfig();
        }
        // A saved account overrides the cached values: free accounts become trial and others
        // premium. With no account, the cached expiry and status stay.
        AccountInfo ai = AccountStorage.loadAccount(this.context);
        if (ai != null)
        {
            config.expired_ts = ai.expiredTs;
            if (ai.free)
            {
                config.app_status = "trial";
            }
            else
            {
                config.app_status = "premium";
            }
        }
    }

    // WRITE_NOTIFICATION_CONFIG: the app's own times for the next request and display.
    public static void writeNextTimes(Context context, long nextRequestTs, long nextDisplayTs)
    {
        // Builds a whole scheduler to reuse its load and save path, so the account overrides from
        // the constructor are saved as well.
        NotificationScheduler scheduler = new NotificationScheduler(context, false);
        scheduler.config.next_request_ts = nextRequestTs;
        scheduler.config.next_display_ts = nextDisplayTs;
        scheduler.saveConfig();
    }

    private String readCachedConfig()
    {
        File configFile = new File(this.context.getCacheDir(), "www__notify.json");
        try {
            if (!configFile.exists())
                return null;
            try (FileInputStream is = new FileInputStream(configFile)) {
                return readStream(is);
            }
        }
        catch (IOException ex)
        {
            return null;
        }
    }

    /**
     * Joins lines with single newlines, so a trailing newline is dropped; for example "a\r\nb\n"
     * becomes "a\nb".
     */
    private static String readStream(InputStream is) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        Boolean firstLine = true;
        while ((line = br.readLine()) != null) {
            if(firstLine){
                sb.append(line);
                firstLine = false;
            } else {
                sb.append("\n").append(line);
            }
        }
        br.close();
        return sb.toString();
    }
    
    private void saveConfig()
    {
        File configFile = new File(this.context.getCacheDir(), "www__notify.json");
        String json = config.toJson();
        try {
            // Replaces the whole file. An IOException is dropped, and the next scheduler then
            // loads the earlier contents.
            try (OutputStreamWriter ow = new OutputStreamWriter(new FileOutputStream(configFile))) {
                ow.write(json);
            }
        } catch (IOException ex)
        {
        }
    }
    
    /**
     * Returns seconds since the epoch. The first call stores the current time and later calls
     * parse the stored value, so the first read counts as install time.
     */
    private Long getInstallDate()
    {
        String install_date_text =  registry.getValue("install_time");
        Long install_date;
        if (install_date_text == null)
        {
            install_date = System.currentTimeMillis()/1000L;
            registry.putValue("install_time", install_date.toString());
        }
        else
        {
            install_date = Long.parseLong(install_date_text);
        }
        return install_date;
    }

    public void processLaunch(Long launch_ts)
    {
        Long now = System.currentTimeMillis()/1000L;

        // An expiry of 0 means none is set; a past expiry sends expire on every run.
        if ((config.expired_ts != 0L) && (config.expired_ts < now))
        {
            sendEvent("expire", "");
        }
        
        // On the very first run only the first request is scheduled; for example, now=1000 and
        // first_request_after=30 give next_request_ts=2800.
        if (config.next_request_ts == 0)
        {
            config.next_request_ts = now + config.first_request_after * 60L;
            saveConfig();
            return;
        }

        // The launch point: after_launch_request minutes after launch, so a launch at 5000 with 10
        // minutes gives 5600.
        Long launch_request_ts = launch_ts + config.after_launch_request * 60L;
        Long install_time = getInstallDate();

        // The else branch runs when the stored request time is before the launch point, or during
        // the launch run once the delay since install has passed. It sets next_request_ts to the
        // launch point and clears launched, so the next run takes the if branch and requests once
        // now passes that point.
        if (!((config.next_request_ts < launch_request_ts) ||
              (launched && (now > install_time + config.first_request_after * 60L))))
        {
            // not status checked yet on this app launch occured
            if ((config.next_display_ts != 0) && (config.next_display_ts < launch_request_ts))
            {
                // A display due before the launch point is pushed back to it, so nothing is shown
                // earlier than after_launch_request minutes after launch.
                config.next_display_ts = launch_request_ts;
                saveConfig();
                return;
            }
            boolean need_special_check = false;
            // A trigger listed in special_request_events allows a request before next_request_ts,
            // once both the launch point and the delay since install have passed.
            for(String eventName: config.special_request_events)
            {
                if (eventName.equals(config.trigger))
                {
                    need_special_check = true;
                    break;
                }
            }
            if (need_special_check &&
                (now > launch_request_ts) &&
                (now > install_time + config.first_request_after * 60L)
                )
            {
                sendRequest(now);
                return;
            }
            
            // Nothing here moves next_request_ts after a request, so each later run sends another
            // request until new times are saved, for example by writeNextTimes.
            if (now > config.next_request_ts)
            {
                sendRequest(now);
                return;
            }
            else
            {
                // next_display_url must not be null, or the equals call throws.
                if ((config.next_display_ts != 0) &&
                    (now > config.next_display_ts) &&
                    (!config.next_display_url.equals(""))
                    )
                {
                    // If last_alert is listed in skip_notifications, the pending display is
                    // cancelled by saving next_display_ts as 0. Otherwise display is broadcast,
                    // and next_display_ts is not cleared here.
                    boolean skip_notification = false;
                    for(String skipEvent: config.skip_notifications)
                    {
                        if (skipEvent.equals(config.last_alert))
                        {
                            skip_notification = true;
                            config.next_display_ts = 0L;
                            saveConfig();
                            break;
                        }
                    }
                    if (!skip_notification)
                    {
                        String url = config.next_display_url;
                        Log.e("NOTIFICATIONS", url);
                        sendEvent("display", url);
                    }
                }
            }

        }
        else
        {
            launched = false;
            config.next_request_ts = launch_request_ts;
            saveConfig();
            return;
        }

    }

    private void sendEvent(String event, String data)
    {
        // Receivers get the event name in action and its payload in data: an empty string for
        // expire, the URL for display, and JSON for request.
        Intent intent = new Intent();
        intent.setAction("com.keenow.openvpn.NOTIFICATION");
        // Only this app's own receiver gets the request data (device id, click id, account state).
        intent.setPackage(context.getPackageName());
        intent.putExtra("action", event);
        intent.putExtra("data", data);
        context.sendBroadcast(intent);
    }

    private void sendRequest(Long now)
    {
        // Uses the same rule as processLaunch, so an expiry of 0 never counts as expired.
        boolean expired = (now > config.expired_ts) && (config.expired_ts != 0);
        boolean loggedIn = AccountStorage.loadAccount(context) != null;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("app_status", config.app_status);
        params.put("logged_in", loggedIn);
        params.put("expired", expired);
        params.put("expired_ts", config.expired_ts);
        params.put("last_alert", config.last_alert);
        params.put("last_alert_ts", config.last_alert_ts);
        params.put("prev_display_ts", config.prev_display_ts);
        params.put("prev_request_ts", config.prev_request_ts);
        params.put("displayed_today", config.displayed_today);
        params.put("displayed_total", config.displayed_total);
        params.put("trigger", config.trigger);
        params.put("status_after_logout", config.status_after_logout);
        params.put("machine_guid", getMachineGuid());
        // getInstallDate stores the current time here if no install time was recorded yet.
        params.put("install_date", getInstallDate());
        params.put("click_id", getClickId());

        sendEvent("request", new Gson().toJson(params));
    }

    private String getMachineGuid()
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getClickId()
    {
        // Yields an empty string rather than null when no ClickID is stored.
        String click_id = registry.getValue("ClickID");
        if (click_id == null)
            return "";
        else
            return click_id;
    }
}
