/*
 * Covers OpenVPNService in three ways. Broadcasts go up from the service to the SDK, connect
 * intents go down to the native program the service starts, and the tunnel set-up and route
 * arithmetic are called directly. The first tests push status and byte-count broadcasts through
 * the host's service and read the resulting notifications and GET_STATUS values. The daemon tests
 * install executables as the native library directory, start the service with a connect intent,
 * and read which program ran or what the daemon logged.
 */
package com.selsano.openvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.renlalin.vpnsdk.SdkTestBase;
import com.renlalin.vpnsdk.VPNSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import androidhost.ShadowLocalServerSocket;
import androidhost.ShadowLocalSocket;
import androidhost.ShadowVpnBuilder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnBuilder.class})
public class OpenVPNServiceTest extends SdkTestBase {

    @Test
    public void statusAndByteCountBroadcastsBecomeSdkNotifications() {
        // Turns on byte-count reporting, which the second half of the test relies on.
        cmd(VPNSDK.OVS_CMD_CODES.OVS_CMD_SET_IOCOUNT, true);

        host.vpnService().sendStatusBroadcast("CONNECTED");
        awaitNotification(VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTED);
        assertTrue(VPNSDK.isVpnActive());

        host.vpnService().sendByteCount(1000, 2000);
        // The counters arrive as Long values in the notification data, so comparing them with int
        // values would fail.
        assertTrue(host.await(() -> notifications.stream().anyMatch(n -> n.code == VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_IOCOUNT
                && Long.valueOf(1000).equals(n.get("data_in")) && Long.valueOf(2000).equals(n.get("data_out"))), 10000));
    }

    @Test
    public void updateStateAnswersGetStatus() {
        // status() steps the host first, so each broadcast has reached the SDK before GET_STATUS
        // is asked.
        assertEquals(0, status());
        host.vpnService().sendStatusBroadcast("CONNECTED");
        assertEquals(2, status());
        host.vpnService().stopVPN();
        assertEquals(0, status());
    }

    private Intent connectIntent(String protocol) {
        // The protocol extra picks the program, the config is minimal, and the credentials are
        // plain.
        return new Intent(app, OpenVPNService.class).setAction("OPENVPN_SERVICE_CONNECT")
                .putExtra("protocol", protocol).putExtra("config", "client\n")
                .putExtra("username", "u").putExtra("password", "p");
    }

    @Test
    public void daemonIsPickedByProtocol() throws Exception {
        File libs = Files.createTempDirectory("libs").toFile();
        File started = new File(libs, "started");
        for (String name : new String[]{"libopenvpn.so", "libikev2.so"}) {
            File program = new File(libs, name);
            // Each script appends its own file name, with the directory stripped from $0, to
            // started in its own directory, then exits with status 1.
            Files.writeString(program.toPath(), "#!/bin/sh\necho \"${0##*/}\" >> \"${0%/*}/started\"\nexit 1\n");
            assertTrue(program.setExecutable(true));
        }
        // Points the service's native library directory at the temp folder, so these scripts are
        // what gets run.
        host.installNativeLibraries(libs.getAbsolutePath());

        // ipsec must start libikev2.so, and udp below must start libopenvpn.so.
        app.startService(connectIntent("ipsec"));
        assertTrue(host.await(() -> started.length() > 0, 10000));
        assertEquals("libikev2.so", Files.readString(started.toPath()).trim());
        // The program's failed exit stops the session and reports EXITING.
        awaitNotification(VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED);

        // Deleted so the next length check sees only the next program's write.
        started.delete();
        app.startService(connectIntent("udp"));
        assertTrue(host.await(() -> started.length() > 0, 10000));
        assertEquals("libopenvpn.so", Files.readString(started.toPath()).trim());

        started.delete();
        ShadowVpnBuilder.CALLS.clear();
        // The ss protocol takes a JSON config and starts no program: started is never created, and
        // the tunnel is built through the VPN builder instead.
        app.startService(connectIntent("ss").putExtra("config", "{}"));
        awaitNotification(VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_CONNECTING);
        awaitNotification(VPNSDK.OVS_NOTIFY_CODES.OVS_NOTIFY_VPN_DISCONNECTED);
        assertFalse(started.exists());
        // ShadowVpnBuilder records the builder calls, and the first must add a single IPv4 host
        // address with /32.
        assertTrue(ShadowVpnBuilder.CALLS.get(0).matches("addAddress \\d+\\.\\d+\\.\\d+\\.\\d+/32"));
    }

    @Test
    public void credentialsWithSpacesAndQuotesReachTheDaemonWhole() {
        // daemon.dir is a directory given as a system property, and the program there writes the
        // log named by the config's log line.
        host.installNativeLibraries(System.getProperty("daemon.dir"));
        File log = new File(app.getCacheDir(), "openvpn.log");
        // The Java literal "pa \"ss\\" is p, a, space, quote, s, s, backslash, which makes 7
        // characters. The log must show the whole spaced username and that length, so nothing was
        // split or lost in quoting.
        app.startService(connectIntent("udp").putExtra("config", "client\nlog " + log + "\n")
                .putExtra("username", "vpn user").putExtra("password", "pa \"ss\\"));
        assertTrue(host.await(() -> read(log).contains("credentials sent for user vpn user, password of 7 characters"), 20000));
    }

    // Returns an empty string until the log exists, so the polling condition can run before the
    // daemon creates the file.
    private static String read(File file) {
        try {
            return file.exists() ? Files.readString(file.toPath()) : "";
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private void configure(OpenVPNService service, String route) {
        // Address, netmask and MTU go in one ifconfig string, and the DNS stays the same each
        // time, so only the route differs between calls.
        service.vpnInterface.setIfconfig("10.8.0.2 255.255.255.0 1500");
        service.vpnInterface.addIncludedRoute(route);
        service.vpnInterface.addDnsServer("10.8.0.1");
    }

    @Test
    public void reopenStatusComparesWithTheOpenTunnel() {
        OpenVPNService service = host.vpnService();
        configure(service, "10.9.0.0 255.255.255.0");
        assertNotNull(service.openTUN());

        configure(service, "10.9.0.0 255.255.255.0");
        // Settings identical to the open tunnel leave nothing to do.
        assertEquals("NOACTION", service.getReopenStatus());

        // A fresh VpnConfig drops the earlier /24 route, so the /16 route now differs from the
        // open tunnel's.
        service.vpnInterface = new VpnConfig();
        configure(service, "10.9.0.0 255.255.0.0");
        // A changed route needs a new tunnel opened before the old one is closed.
        assertEquals("OPEN_BEFORE_CLOSE", service.getReopenStatus());
    }

    @Test
    public void excludedBlockIsCarvedOutOfAnIncludedOne() {
        RouteSet routes = new RouteSet();
        routes.add(new IpPrefix("10.0.0.0", 8), true);
        routes.add(new IpPrefix("10.1.0.0", 16), false);

        List<String> included = new ArrayList<>();
        for (CidrBlock block : routes.getIncludedRoutes()) {
            included.add(block.getNetworkAddress() + "/" + block.getPrefixLength());
        }

        assertEquals(List.of("10.0.0.0/16", "10.2.0.0/15", "10.4.0.0/14", "10.8.0.0/13", "10.16.0.0/12",
                "10.32.0.0/11", "10.64.0.0/10", "10.128.0.0/9"), included);
    }
}
