package com.renlalin.vpnsdk;

import static com.renlalin.vpnsdk.VPNSDK.OVS_CMD_CODES.*;
import static com.renlalin.vpnsdk.VPNSDK.OVS_ERROR_CODES.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountCommandsTest extends SdkTestBase {

    @Test
    public void loginPicksTheActiveProductAndSurvivesARestart() {
        Answer answer = login("demo@mail.example", "demo-pass");
        assertEquals(OVS_ERR_OK, answer.err);
        assertEquals("vpndemo", answer.get("username"));
        assertEquals(false, answer.get("free"));

        // A new InitOVSCore with a fresh callback stands in for a restart; the credential answer
        // afterwards shows the account was restored from storage, not from memory.
        VPNSDK.InitOVSCore((code, err, data) -> notifications.add(new Answer(code, err, data)), app);
        assertEquals("vpndemo", cmd(OVS_CMD_GET_ACCOUNT_CREDENTIAL).get("username"));
    }

    @Test
    public void loginErrors() {
        assertEquals(OVS_ERR_LOGIN_FAILED, login("demo@mail.example", "wrong").err);
        // Correct credentials for a lapsed account give NO_PERMISSION, not LOGIN_FAILED.
        assertEquals(OVS_ERR_NO_PERMISSION, login("lapsed@mail.example", "lapsed-pass").err);
        // LOGIN with only the email and no password is refused as MISSING_PARAMS.
        assertEquals(OVS_ERR_MISSING_PARAMS, cmd(OVS_CMD_LOGIN, "demo@mail.example").err);
    }

    @Test
    public void accountAnswersComeFromTheSession() {
        // With no login yet, account queries answer LOGIN_FAILED.
        assertEquals(OVS_ERR_LOGIN_FAILED, cmd(OVS_CMD_GET_ACCOUNT_TYPE).err);
        login("demo@mail.example", "demo-pass");

        assertEquals("Premium VPN", cmd(OVS_CMD_GET_ACCOUNT_TYPE).get("account_type"));
        assertEquals("2027-06-30", cmd(OVS_CMD_GET_ACCOUNT_EXP_DATE).get("exp_date"));
        Answer credentials = cmd(OVS_CMD_GET_ACCOUNT_CREDENTIAL);
        assertEquals("vpndemo", credentials.get("username"));
        assertEquals("vpndemo-secret", credentials.get("password"));
    }

    @Test
    public void logoutEndsTheSession() {
        login("demo@mail.example", "demo-pass");
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_LOGOUT).err);
        assertEquals(OVS_ERR_LOGIN_FAILED, cmd(OVS_CMD_GET_ACCOUNT_CREDENTIAL).err);
        VPNSDK.InitOVSCore((code, err, data) -> notifications.add(new Answer(code, err, data)), app);
        assertEquals(OVS_ERR_LOGIN_FAILED, cmd(OVS_CMD_GET_ACCOUNT_CREDENTIAL).err);
    }

    @Test
    public void clientsAreAddedWithTheApiKeyAndClosed() {
        // Setting any key succeeds; the key is only checked by the server when ADD_CLIENT runs,
        // and the refusal's "err" field carries the server's text.
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_SET_API_KEY, "not-the-key").err);
        Answer refused = cmd(OVS_CMD_ADD_CLIENT, "new@mail.example", "new-pass", "US", "free");
        assertEquals(OVS_ERR_FAILED_ADD_CLIENT, refused.err);
        assertEquals("Invalid API key", refused.get("err"));

        cmd(OVS_CMD_SET_API_KEY, api.apiKey());
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_ADD_CLIENT, "new@mail.example", "new-pass", "US", "free").err);
        // A second ADD_CLIENT for an email already added is refused, even with a different
        // password.
        assertEquals(OVS_ERR_FAILED_ADD_CLIENT, cmd(OVS_CMD_ADD_CLIENT, "new@mail.example", "x", "US", "free").err);
        assertEquals(true, login("new@mail.example", "new-pass").get("free"));

        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_CLOSE_CLIENT, "new@mail.example").err);
        assertFalse(api.hasClient("new@mail.example"));
        // Closing a client that is already gone comes back as WEB_API, not OK.
        assertEquals(OVS_ERR_WEB_API, cmd(OVS_CMD_CLOSE_CLIENT, "new@mail.example").err);
    }

    @Test
    public void resetPasswordReplacesIt() {
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_RESET_PASSWORD, "demo@mail.example").err);
        // The reset is checked on the server side, and the old password then fails to log in.
        assertNotEquals("demo-pass", api.clientPassword("demo@mail.example"));
        assertEquals(OVS_ERR_LOGIN_FAILED, login("demo@mail.example", "demo-pass").err);
    }

    @Test
    public void changePlanNeedsPayment() {
        cmd(OVS_CMD_ADD_CLIENT, "new@mail.example", "new-pass", "US", "free");

        // An unpaid plan change fails with WEB_API and passes on the server's message.
        Answer unpaid = cmd(OVS_CMD_CHANGE_PLAN, "new@mail.example", "Premium VPN");
        assertEquals(OVS_ERR_WEB_API, unpaid.err);
        assertEquals("No payment received for this client", unpaid.get("message"));

        api.markPaid("new@mail.example");
        assertEquals(OVS_ERR_OK, cmd(OVS_CMD_CHANGE_PLAN, "new@mail.example", "Premium VPN").err);
        Answer account = login("new@mail.example", "new-pass");
        assertEquals(false, account.get("free"));
        // After payment, logging in again shows the new plan: no longer free and named after the
        // product.
        assertEquals("Premium VPN", account.get("name"));
    }
}
