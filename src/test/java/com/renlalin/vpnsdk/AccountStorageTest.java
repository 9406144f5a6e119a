/*
 * Checks that an account saved by AccountStorage comes back when a new VpnClient initializes, and
 * that a stored value which fails to decrypt gives no session, no endpoint and an empty username
 * rather than an error.
 */
package com.renlalin.vpnsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void storedAccountComesBackOnInit() {
        // Saved before the client exists, so init can only find the account by reading storage.
        AccountStorage.saveAccount(app, new AccountInfo("a@mail.example", "vpnuser", "vpnpass", "Premium",
                "2027-01-01", "Active", false, false, 1800000000L));

        VpnClient client = new VpnClient();
        client.init(app, "");

        // An endpoint is set up only when a session was restored; the second test expects it null.
        assertNotNull(client.endpoint);
        assertEquals("a@mail.example", client.getSession().email);
        assertEquals("vpnuser", client.getUsername());
        assertEquals("vpnpass", client.getPassword());
    }

    @Test
    public void storedValueThatDoesNotDecryptLeavesNoSession() {
        // Writes straight to the default preferences file under the account key, bypassing
        // SimpleCrypto, so init meets a value it can't decrypt.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString(SdkConstants.accountDetailsKey, "bm90IGVuY3J5cHRlZCBhdCBhbGwh").commit();

        VpnClient client = new VpnClient();
        client.init(app, "");

        assertNull(client.getSession());
        assertNull(client.endpoint);
        assertEquals("", client.getUsername());
    }
}
