package com.renlalin.vpnsdk;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import androidhost.AndroidHost;
import apiserver.ApiStandIn;

/**
 * An app's set-up: the SDK started against the stand-in server, with Android's part done by the
 * host. Commands go through VPNSDK.CmdProc as an app sends them.
 */
public abstract class SdkTestBase {
    public static final class Answer {
        public final int code;
        public final int err;
        public final Object data;

        Answer(int code, int err, Object data) {
            this.code = code;
            this.err = err;
            this.data = data;
        }

        public Object get(String key) {
            return ((Map<?, ?>) data).get(key);
        }
    }

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<Answer> notifications = new CopyOnWriteArrayList<>();
    protected AndroidHost host;
    protected ApiStandIn api;

    @Before
    public void startSdk() throws Exception {
        api = ApiStandIn.start();
        host = new AndroidHost(app);
        // Started from the app's screen, as an app does.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VPNSDK.InitOVSCore((code, err, data) -> notifications.add(new Answer(code, err, data)), activity);
        host.step();
        assertTrue(cmd(VPNSDK.OVS_CMD_CODES.OVS_CMD_SET_API_KEY, api.apiKey()).err == 0);
    }

    /** Sends the command and returns its answer. */
    protected Answer cmd(int command, Object... params) {
        List<Answer> answers = new CopyOnWriteArrayList<>();
        VPNSDK.CmdProc(command, (code, err, data) -> answers.add(new Answer(code, err, data)), params);
        assertTrue("no answer to command " + command, host.await(() -> !answers.isEmpty(), 20000));
        return answers.get(0);
    }

    /** Waits for a notification with this code, and takes it from the list. */
    protected Answer awaitNotification(int code) {
        Answer[] found = new Answer[1];
        assertTrue("no notification " + code, host.await(() -> {
            for (Answer answer : notifications) {
                if (answer.code == code) {
                    found[0] = answer;
                    notifications.remove(answer);
                    return true;
                }
            }
            return false;
        }, 20000));
        return found[0];
    }

    protected Answer login(String email, String password) {
        return cmd(VPNSDK.OVS_CMD_CODES.OVS_CMD_LOGIN, email, password);
    }

    /**
     * VPN_Status as GET_STATUS answers it. GET_STATUS answers with the next state the app receives,
     * so the states already sent reach the app first.
     */
    protected int status() {
        host.step();
        return (Integer) cmd(VPNSDK.OVS_CMD_CODES.OVS_CMD_GET_STATUS).get("VPN_Status");
    }
}
