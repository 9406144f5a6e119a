/*
 * Each test starts logged in, with the daemon libraries installed and recorded builder calls and
 * notifications cleared, and ends by stopping the service and waiting up to 10 s for the VPN to go
 * inactive. The connect helper waits for CONNECTING and then CONNECTED, and later checks read the
 * config and log that the daemon writes to the app's cache directory. Failures are set up by
 * making the API fail a path, refusing VPN permission or connecting to an unresolvable host.
 */
package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_NOTIFY_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Path;

import androidhost.ShadowLocalServerSocket;
import androidhost.ShadowLocalSocket;
import androidhost.ShadowVpnBuilder;

/**
 * The connect path, from CmdProc through OpenVPNService to the stand-in daemon and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnBuilder.class})
public class ConnectCommandsTest extends SdkTestBase {

    // Clearing after login means builder calls and notifications from login can't satisfy a test's
    // checks.
    @Before
    public void loginWithTheDaemonInstalled() throws Exception {
        host.installNativeLibraries(System.getProperty("daemon.dir"));
        login("demo@mail.example", "demo-pass");
        ShadowVpnBuilder.CALLS.clear();
        notifications.clear();
    }

    // Waits for the VPN to go inactive so one test's daemon can't outlive it and disturb the next.
    @After
    public void stopTheDaemon() {
        host.vpnService().stopVPN();
        host.await(() -> !VPNSDK.isVpnActive(), 10000);
    }

    // Connecting counts only once both CONNECTING and CONNECTED have arrived, in that order.
    private void connect(String ip, String protocol, int port) {
        VPNSDK.CmdProc(OVS_CMD_CONNECT, null, ip, protocol, port, 1, 0);
        awaitNotification(OVS_NOTIFY_VPN_CONNECTING);
        awaitNotification(OVS_NOTIFY_VPN_CONNECTED);
    }

    private String daemonConfig() throws Exception {
        return Files.readString(Path.of(app.getCacheDir() + "/config.ovpn"));
    }

    private String daemonLog() throws Exception {
        return Files.readString(Path.of(app.getCacheDir() + "/openvpn.log"));
    }

    @Test
    public void connectAndDisconnect() throws Exception {
        // Settings made before connecting must show up in the generated config and the tunnel
        // builder calls checked below.
        cmd(OVS_CMD_SET_ENCRYPTION, "AES-256-CBC");
        cmd(OVS_CMD_ENABLE_XOR, true);
        cmd(OVS_CMD_DISALLOW_PACKAGES, "com.example.banking");

        connect("127.0.0.11", "udp", 1194);
        String config = daemonConfig();
        assertTrue(config.contains("proto udp\nremote 127.0.0.11 1194\n"));
        assertTrue(config.contains("cipher AES-256-CBC\nauth SHA512\n"));
        assertTrue(ShadowVpnBuilder.CALLS.contains("addDisallowedApplication com.example.banking"));
        assertTrue(ShadowVpnBuilder.CALLS.contains("addAddress 10.8.0.2/24"));
        assertTrue(VPNSDK.isVpnActive());
        // status() is 2 while connected and 0 after disconnect in this test.
        assertEquals(2, status());

        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_DISCONNECT).err);
        assertTrue(host.await(() -> !VPNSDK.isVpnActive(), 10000));
        assertEquals(0, status());
        // The log shows the daemon got SIGINT, so DISCONNECT shuts it down with a signal rather
        // than just dropping it.
        assertTrue(daemonLog().contains("SIGINT received, exiting"));
    }

    @Test
    public void ikev2StartsItsOwnProgram() throws Exception {
        // IKEv2 has its own connect command and starts the libikev2.so program instead of OpenVPN.
        VPNSDK.CmdProc(OVS_CMD_CONNECT_IKEV2, null, "127.0.0.12");
        awaitNotification(OVS_NOTIFY_VPN_CONNECTED);
        assertTrue(daemonLog().contains("libikev2.so starting, remote 127.0.0.12"));
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_DISCONNECT_IKEV2).err);
    }

    @Test
    public void changeServerReconnectsToTheNewAddress() throws Exception {
        connect("127.0.0.11", "udp", 1194);
        // A server change is seen as DISCONNECTED then CONNECTED, with the new address written
        // into the config.
        VPNSDK.CmdProc(OVS_CMD_CHANGE_VPN_SERVER, null, "127.0.0.12", "Germany");
        awaitNotification(OVS_NOTIFY_VPN_DISCONNECTED);
        awaitNotification(OVS_NOTIFY_VPN_CONNECTED);
        assertTrue(daemonConfig().contains("remote 127.0.0.12 1194\n"));
    }

    @Test
    public void currentProfileOfTheConnection() {
        // Before any connection the current profile answers VPN_DISCONNECTED.
        assertEquals(OVS_ERR_VPN_DISCONNECTED, cmd(OVS_CMD_GET_CURRENT_PROFILE).err);
        connect("127.0.0.13", "tcp", 1194);
        Answer profile = cmd(OVS_CMD_GET_CURRENT_PROFILE);
        assertEquals("127.0.0.13", profile.get("server_ip"));
        assertEquals("tcp", profile.get("protocol"));
        // The port comes back as the string "1194", not a number.
        assertEquals("1194", profile.get("server_port"));
    }

    @Test
    public void trafficStreamAndCounters() {
        connect("127.0.0.11", "udp", 1194);
        // Turning on SET_IOCOUNT starts a stream of IOCOUNT notifications.
        cmd(OVS_CMD_SET_IOCOUNT, true);
        Answer traffic = awaitNotification(OVS_NOTIFY_VPN_IOCOUNT);
        assertTrue((Long) traffic.get("data_in") > 0);
        // Counters only grow, so a later IOCOUNT command must report at least what the earlier
        // stream reported.
        assertTrue((Long) cmd(OVS_CMD_IOCOUNT).get("data_in") >= (Long) traffic.get("data_in"));
    }

    @Test
    public void daemonLogIsReadAndUploaded() throws Exception {
        connect("127.0.0.11", "udp", 1194);
        String log = (String) cmd(OVS_CMD_GET_LOGS).get("data");
        assertTrue(log.contains("state CONNECTED"));
        // POST_LOGS with a null argument uploads the current log; what the server got must begin
        // with the text GET_LOGS returned.
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_POST_LOGS, (Object) null).err);
        assertTrue(String.join("", api.logs("demo@mail.example")).startsWith(log));
    }

    @Test
    public void reconnectAlarmMovesAConnectedVpnToItsServer() throws Exception {
        connect("127.0.0.11", "udp", 1194);
        app.sendBroadcast(new Intent(app, ReconnectAlarmReceiver.class).putExtra("serverName", "127.0.0.13")
                .putExtra("serverProtocol", "tcp").putExtra("serverPort", "1194").putExtra("cipher", "BF-CBC"));
        awaitNotification(OVS_NOTIFY_VPN_DISCONNECTED);
        awaitNotification(OVS_NOTIFY_VPN_CONNECTED);
        // The alarm's cipher command runs beside its connect, so only the server is certain here.
        assertTrue(daemonConfig().contains("proto tcp\nremote 127.0.0.13 1194\n"));
    }

    // Only TCP on port 443 fetches a tls-crypt block from the API; it must sit after "auth SHA1"
    // and end before the management line.
    @Test
    public void tcpOn443AppendsTheTlsCryptBlockLast() throws Exception {
        connect("127.0.0.12", "tcp", 443);
        String config = daemonConfig();
        assertTrue(api.requests().contains("api.service.example/panel/tlscrypt.php"));
        assertTrue(config.indexOf("<tls-crypt>") > config.indexOf("auth SHA1"));
        assertTrue(config.indexOf("</tls-crypt>") < config.indexOf("\nmanagement "));
    }

    @Test
    public void failedTemplateDownloadReportsFinished() {
        // With the config template failing to download, connect ends in DISCONNECTED and the
        // service broadcasts FINISHED.
        api.failPath("config/openvpn-android.tpl");
        VPNSDK.CmdProc(OVS_CMD_CONNECT, null, "127.0.0.11", "udp", 1194, 1, 0);
        awaitNotification(OVS_NOTIFY_VPN_DISCONNECTED);
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "com.keenow.openvpn.VPN_STATUS".equals(i.getAction()) && "FINISHED".equals(i.getStringExtra("status"))));
        assertFalse(VPNSDK.isVpnActive());
    }

    @Test
    public void connectFromTheApplicationContextAsksForPermissionInANewTask() {
        // Initializing with the application context, which has no activity, must still lead to a
        // completed connect.
        VPNSDK.InitOVSCore((code, err, data) -> notifications.add(new Answer(code, err, data)), app);
        connect("127.0.0.11", "udp", 1194);
    }

    @Test
    public void refusedPermissionGivesNoPermission() {
        // With VPN permission refused, the DISCONNECTED notification carries NO_PERMISSION.
        host.grantVpnPermission = false;
        VPNSDK.CmdProc(OVS_CMD_CONNECT, null, "127.0.0.11", "udp", 1194, 1, 0);
        assertEquals(OVS_ERR_NO_PERMISSION, awaitNotification(OVS_NOTIFY_VPN_DISCONNECTED).err);
    }

    @Test
    public void failingDaemonReportsItsExitStatus() {
        // An unresolvable host under .invalid makes the daemon exit; the EXITING broadcast carries
        // init_instance as its message, allowing up to 20 s.
        VPNSDK.CmdProc(OVS_CMD_CONNECT, null, "nowhere.invalid", "udp", 1194, 1, 0);
        assertTrue(host.await(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i ->
                "EXITING".equals(i.getStringExtra("status")) && "init_instance".equals(i.getStringExtra("message"))), 20000));
        assertEquals(0, status());
    }
}
