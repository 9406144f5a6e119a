/*
 * Exercises NotificationScheduler.processLaunch by calling NotificationsReceiver.onReceive
 * directly with a hand-built alarm intent, so no alarm has to fire. Each test seeds the
 * scheduler's JSON config in the cache directory, sometimes saves an account first, and launches
 * once. It then inspects the config the scheduler wrote back and the broadcasts it sent. Times are
 * Unix seconds relative to one now value, taken when the test instance is built.
 */
package com.renlalin.vpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.Gson;
import com.renlalin.vpnsdk.rest.NotificationsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * NotificationScheduler.processLaunch as NotificationsReceiver runs it when its alarm fires.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are seconds, matching the config's timestamp fields, and fixed at construction so
     * every offset in a test shares one reference.
     */
    private final long now = System.currentTimeMillis() / 1000L;

    private File configFile() {
        return new File(app.getCacheDir(), "www__notify.json");
    }

    private void writeConfig(NotificationsConfig config) throws IOException {
        // This overwrites the whole file, and try-with-resources closes it before the receiver
        // reads it.
        try (FileWriter writer = new FileWriter(configFile())) {
            writer.write(config.toJson());
        }
    }

    private NotificationsConfig savedConfig() throws IOException {
        return NotificationsConfig.fromJson(new String(Files.readAllBytes(configFile().toPath())));
    }

    private void launch() {
        Intent alarm = new Intent(app, NotificationsReceiver.class);
        alarm.putExtra("m_launch_ts", 0L);
        alarm.putExtra("m_bLaunch", false);
        new NotificationsReceiver().onReceive(app, alarm);
    }

    private List<Intent> events() {
        List<Intent> events = new ArrayList<>();
        // Robolectric records every broadcast from the application. Only those carrying the
        // scheduler's notification action are kept, so other broadcasts cannot disturb the counts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("com.keenow.openvpn.NOTIFICATION".equals(intent.getAction())) {
                events.add(intent);
            }
        }
        return events;
    }

    @Test
    public void firstLaunchPlansTheNextRequest() throws IOException {
        NotificationsConfig config = new NotificationsConfig();
        config.first_request_after = 30;
        writeConfig(config);

        launch();

        long planned = savedConfig().next_request_ts;
        // first_request_after is in minutes: 30 becomes 30 * 60 = 1800 s after now, with 5 s of
        // slack for the launch itself.
        assertTrue(planned >= now + 30 * 60 && planned <= now + 30 * 60 + 5);
        // A first launch only plans the request and broadcasts nothing.
        assertTrue(events().isEmpty());
    }

    @Test
    public void dueRequestBroadcastsItsParameters() throws IOException {
        // The account is saved before launch because the broadcast parameters describe the stored
        // account.
        AccountStorage.saveAccount(app, new AccountInfo("a@mail.example", "u", "p", "Free", "", "Active", true, false, 0L));
        NotificationsConfig config = new NotificationsConfig();
        // Ten seconds in the past makes the request due on this launch.
        config.next_request_ts = now - 10;
        // The trigger is copied into the broadcast parameters unchanged.
        config.trigger = "launch";
        writeConfig(config);

        launch();

        List<Intent> events = events();
        assertEquals(1, events.size());
        assertEquals("request", events.get(0).getStringExtra("action"));
        assertEquals(app.getPackageName(), events.get(0).getPackage());
        // The data extra is a JSON object. Gson parses its booleans to Boolean, hence the
        // Boolean.TRUE and Boolean.FALSE comparisons.
        Map<?, ?> params = new Gson().fromJson(events.get(0).getStringExtra("data"), Map.class);
        assertEquals("trial", params.get("app_status"));
        assertEquals(Boolean.TRUE, params.get("logged_in"));
        assertEquals(Boolean.FALSE, params.get("expired"));
        assertEquals("launch", params.get("trigger"));
    }

    @Test
    public void expiredAccountBroadcastsExpire() throws IOException {
        // The final argument lies an hour in the past, which makes the account expired. Since the
        // request is an hour away, the expire broadcast cannot come from a due request.
        AccountStorage.saveAccount(app, new AccountInfo("a@mail.example", "u", "p", "Premium", "", "Active", false, false, now - 3600));
        NotificationsConfig config = new NotificationsConfig();
        config.next_request_ts = now + 3600;
        writeConfig(config);

        launch();

        assertEquals("expire", events().get(0).getStringExtra("action"));
    }

    @Test
    public void pendingDisplayShowsItsUrlUnlessTheLastAlertIsSkipped() throws IOException {
        NotificationsConfig config = new NotificationsConfig();
        config.next_request_ts = now + 3600;
        // With the request an hour away and the display ten seconds overdue, only the display path
        // can act.
        config.next_display_ts = now - 10;
        config.next_display_url = "https://notify.service.example/offer";
        writeConfig(config);

        launch();

        List<Intent> events = events();
        assertEquals(1, events.size());
        assertEquals("display", events.get(0).getStringExtra("action"));
        // For a display, the data extra is the URL itself rather than JSON.
        assertEquals("https://notify.service.example/offer", events.get(0).getStringExtra("data"));

        config.last_alert = "offer";
        config.skip_notifications = Collections.singletonList("offer");
        writeConfig(config);
        // Cleared so that the second launch's broadcasts are counted alone.
        shadowOf(app).clearBroadcastIntents();

        launch();

        assertTrue(events().isEmpty());
        // Skipping still consumes the pending display: its timestamp is saved as 0, so it does not
        // return on the next launch.
        assertEquals(0L, savedConfig().next_display_ts);
    }
}
