/*
 * Checks the three server-list commands and how their results are cached and addressed, using the
 * request log kept by the API server. The full list comes back keyed by location name, and the
 * free geo list and the per-country list come back keyed by IP, with key order checked. The cache
 * test counts list fetches while the timestamp endpoint fails, refuses, or reports a new list. The
 * domain test switches the API domain and looks for the rewritten host in the requested URLs.
 */
package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renlalin.api.ServerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class ServerListCommandsTest extends SdkTestBase {

    private long listRequests(String path) {
        // Counts logged requests whose URL ends in the given path. The timestamp request ends
        // differently, so only list fetches are counted.
        return api.requests().stream().filter(r -> r.endsWith("/" + path)).count();
    }

    @Test
    public void theThreeServerLists() {
        Answer premium = cmd(OVS_CMD_GET_SERVLIST, true);
        assertEquals(OVS_ERR_OK, premium.err);
        // Key order matters: the answer must keep this sequence, not a sorted one.
        assertEquals(List.of("US East", "Germany", "US West"), List.copyOf(((Map<?, ?>) premium.data).keySet()));
        List<?> usEast = (List<?>) premium.get("US East");
        assertEquals("127.0.0.11", ((Map<?, ?>) usEast.get(0)).get("ip"));
        assertEquals("https://api.service.example/serverlist/flags/new_res/us.png", ((Map<?, ?>) usEast.get(3)).get("flag"));

        Answer free = cmd(OVS_CMD_GET_SERVLIST_BYGEO, false);
        assertEquals(List.of("127.0.0.21", "127.0.0.22"), List.copyOf(((Map<?, ?>) free.data).keySet()));
        // Values in the geo list are ServerInfo objects, not maps.
        assertEquals("Free Netherlands", ((ServerInfo) free.get("127.0.0.21")).getName());

        Answer us = cmd(OVS_CMD_GET_SERVLIST_BYCOUNTRY, "US", true);
        // Only the two US servers of the premium list remain, keyed by IP.
        assertEquals(List.of("127.0.0.11", "127.0.0.13"), List.copyOf(((Map<?, ?>) us.data).keySet()));
    }

    @Test
    public void listIsCachedUntilTheServerTimeMovesOn() throws Exception {
        cmd(OVS_CMD_GET_SERVLIST, true);
        assertEquals(1, listRequests("serverlist/"));

        // Same server time: the cached list, with no list request.
        assertEquals(3, ((Map<?, ?>) cmd(OVS_CMD_GET_SERVLIST, true).data).size());
        assertEquals(1, listRequests("serverlist/"));

        // A failed time request serves the cache too.
        api.failPath("serverlist/timestamp-ip.php");
        assertEquals(3, ((Map<?, ?>) cmd(OVS_CMD_GET_SERVLIST, true).data).size());
        assertEquals(1, listRequests("serverlist/"));

        // So does a time request that the server refuses.
        api.reset();
        api.answerPath("serverlist/timestamp-ip.php", new MockResponse().setResponseCode(503));
        assertEquals(3, ((Map<?, ?>) cmd(OVS_CMD_GET_SERVLIST, true).data).size());
        // reset clears the request log as well, hence 0: a 503 from the timestamp endpoint still
        // serves the cache without a list fetch.
        assertEquals(0, listRequests("serverlist/"));

        // A newer time fetches the changed list.
        api.reset();
        api.setServerList(true, "[{\"name\": \"Solo\", \"country\": \"FR\", \"ip\": \"127.0.0.31\"}]");
        // A single key and a single fetch show that the cache was replaced by the new list, not
        // merged with it.
        assertEquals(List.of("Solo"), List.copyOf(((Map<?, ?>) cmd(OVS_CMD_GET_SERVLIST, true).data).keySet()));
        assertEquals(1, listRequests("serverlist/"));
    }

    @Test
    public void apiDomainMovesEveryRequest() {
        // The finally block restores the default domain, because the SDK is reached through static
        // calls and later tests would otherwise go to the wrong host.
        try {
            assertEquals(OVS_ERR_OK, cmd(OVS_CMD_SET_API_DOMAIN, "service.example").err);
            cmd(OVS_CMD_GET_SERVLIST, true);
            // A bare domain gets a client-api prefix for the premium list.
            assertTrue(api.requests().contains("client-api.service.example/serverlist/"));

            cmd(OVS_CMD_SET_API_DOMAIN, "vpn.service.example");
            cmd(OVS_CMD_GET_SERVLIST, false);
            // A domain that already has a subdomain is used as given, and the free list has its
            // own path.
            assertTrue(api.requests().contains("vpn.service.example/freevpn_serverlist/v3/"));
        } finally {
            cmd(OVS_CMD_SET_API_DOMAIN, "api.service.example");
        }
    }
}
