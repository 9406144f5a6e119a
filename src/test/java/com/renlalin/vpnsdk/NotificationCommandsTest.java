/*
 * Drives the SDK the way an app does, through the base class's cmd helper, which sends a command
 * with VPNSDK.CmdProc and waits on the host for its answer. Each test checks one command family
 * against what it leaves behind. Those effects are the notifications gathered by the init
 * callback, the notification config file in the cache directory, the logs recorded by the API
 * server, and the alarms in the AlarmManager shadow. Tests whose results depend on the account log
 * in first.
 */
package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.renlalin.vpnsdk.rest.NotificationsConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Notifications, log upload, pause and JSON commands, as an app sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationCommandsTest extends SdkTestBase {

    @Test
    public void startedNotificationsRequestUntilStopped() {
        login("demo@mail.example", "demo-pass");
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_START_NOTIFICATIONS).err);

        // awaitNotification removes the matched answer from the shared list, so a later wait for
        // the same code needs a new notification.
        Answer request = awaitNotification(OVS_NOTIFY_SEND_NOTIFICATION);
        assertEquals("premium", request.get("app_status"));
        assertEquals(true, request.get("logged_in"));

        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_STOP_NOTIFICATIONS).err);
        // step lets the host run pending work, so the stop command has had its chance to cancel
        // the alarm before the shadow is checked.
        host.step();
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void writtenConfigIsWhatTheSchedulerReads() throws Exception {
        // The two longs are the next request and next display timestamps, in that order, as the
        // read-back below shows.
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_WRITE_NOTIFICATION_CONFIG, 1900000000L, 1900000600L).err);

        // This is the same cache file name NotificationScheduler reads, so the command is proven
        // to write where the scheduler looks.
        NotificationsConfig config = NotificationsConfig.fromJson(
                Files.readString(app.getCacheDir().toPath().resolve("www__notify.json")));
        assertEquals(1900000000L, config.next_request_ts);
        assertEquals(1900000600L, config.next_display_ts);
    }

    @Test
    public void postLogsUploadsTheGivenData() {
        login("demo@mail.example", "demo-pass");
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_POST_LOGS, "line one\nline two\n").err);
        // api.logs is keyed by the email the upload carried, and the text must arrive unchanged,
        // newlines included.
        assertEquals(List.of("line one\nline two\n"), api.logs("demo@mail.example"));

        // After a logout the connector is still there, but no session: the log goes without email.
        cmd(OVS_CMD_LOGOUT);
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_POST_LOGS, "after logout").err);
        // A null key selects uploads that carried no email.
        assertEquals(List.of("after logout"), api.logs(null));
    }

    @Test
    public void pauseStopsStatusUntilResumed() {
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_PAUSE, true).err);
        host.vpnService().sendStatusBroadcast("CONNECTED");
        // The condition never holds, so this only lets the host run for 300 ms, giving a wrongly
        // forwarded notification time to arrive before the negative check.
        host.await(() -> false, 300);
        assertFalse(notifications.stream().anyMatch(n -> n.code == OVS_NOTIFY_VPN_CONNECTED));

        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_PAUSE, false).err);
        host.vpnService().sendStatusBroadcast("CONNECTED");
        awaitNotification(OVS_NOTIFY_VPN_CONNECTED);
    }

    @Test
    public void jsonCommands() {
        // This is the JSON form of the login command: the numeric code under cmd and named
        // parameters under data. With no callback given, the answer arrives through the callback
        // passed at init.
        VPNSDK.CmdProc("{\"cmd\": 1, \"data\": {\"username\": \"demo@mail.example\", \"password\": \"demo-pass\"}}");
        // The username answered differs from the email sent, so it comes from the server's account
        // data, not from the request.
        assertEquals("vpndemo", awaitNotification(OVS_NOTIFY_LOGIN).get("username"));

        VPNSDK.CmdProc("{\"cmd\": 8, \"data\": {\"ip_addr\": \"127.0.0.1\", \"port\": 9, \"proto\": \"udp\"}}");
        assertEquals(OVS_ERR_MISSING_PARAMS, awaitNotification(OVS_NOTIFY_CHECK_PORT).err);

        // Truncated JSON cannot be tied to a command, so it is answered under OVS_NOTIFY_UNKNOWN
        // instead of being dropped.
        VPNSDK.CmdProc("{\"cmd\": ");
        assertEquals(OVS_ERR_MISSING_PARAMS, awaitNotification(OVS_NOTIFY_UNKNOWN).err);
    }
}
