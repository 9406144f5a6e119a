package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class DeviceCommandsTest extends SdkTestBase {

    @Test
    public void internetFollowsTheActiveNetwork() {
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_CHECK_INTERNET).err);
        // With no active network, CHECK_INTERNET answers INTERNET_DISCONNECTED.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(OVS_ERR_INTERNET_DISCONNECTED, cmd(OVS_CMD_CHECK_INTERNET).err);
    }

    @Test
    public void deviceIdIsAndroidId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        assertEquals("0123456789abcdef", cmd(OVS_CMD_GET_DEVICEID).get("device_id"));
    }

    @Test
    public void portCheck() throws Exception {
        int port;
        // Port 0 lets the OS pick a free loopback port; the socket stays open only inside this
        // block.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            port = server.getLocalPort();
            assertEquals(OVS_ERR_OK, cmd(OVS_CMD_CHECK_PORT, "127.0.0.1", "tcp", port).err);
            // The same port checked as "udp" is refused with MISSING_PARAMS.
            assertEquals(OVS_ERR_MISSING_PARAMS, cmd(OVS_CMD_CHECK_PORT, "127.0.0.1", "udp", port).err);
        }
        // Once the server socket has closed, the same port reports PORT_CLOSED.
        assertEquals(OVS_ERR_PORT_CLOSED, cmd(OVS_CMD_CHECK_PORT, "127.0.0.1", "tcp", port).err);
    }

    @Test
    public void pingGivesTheAverageTime() {
        Answer answer = cmd(OVS_CMD_GET_PING_RESULT, "127.0.0.1");
        assertEquals(OVS_ERR_OK, answer.err);
        // The average time comes back as a string that must parse as a non-negative number.
        assertTrue(Double.parseDouble((String) answer.get("time")) >= 0);
    }

    @Test
    public void aesFollowsTheCpuFlags() throws Exception {
        // The expected value comes from the machine running the test: true when "aes" appears
        // anywhere in /proc/cpuinfo, ignoring case.
        boolean aes = Files.readString(Path.of("/proc/cpuinfo")).toLowerCase().contains("aes");
        assertEquals(aes, cmd(OVS_CMD_CHECK_AES).get("AES_Support"));
    }

    @Test
    public void bandwidthOfAKnownServerOnly() {
        Answer known = cmd(OVS_CMD_GET_BANDWIDTH, "127.0.0.12");
        assertEquals(OVS_ERR_OK, known.err);
        assertEquals("238", known.get("bandwidth"));

        Answer unknown = cmd(OVS_CMD_GET_BANDWIDTH, "127.0.0.99");
        assertEquals(OVS_ERR_WEB_API, unknown.err);
        assertNull(unknown.data);

        // A 503 for the known server also turns into WEB_API.
        api.answerPath("YOUR_ACCESS_TOKEN/bw/ip/127.0.0.12", new MockResponse().setResponseCode(503));
        assertEquals(OVS_ERR_WEB_API, cmd(OVS_CMD_GET_BANDWIDTH, "127.0.0.12").err);
    }

    @Test
    public void loggingTakesEnableOrDisable() {
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_SET_LOGGING, "enable").err);
        // Any value other than "enable" or "disable" is refused as MISSING_PARAMS.
        assertEquals(OVS_ERR_MISSING_PARAMS, cmd(OVS_CMD_SET_LOGGING, "verbose").err);
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_SET_LOGGING, "disable").err);
    }
}
