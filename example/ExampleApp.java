import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlalin.vpnsdk.VPNSDK;
import com.zaltavex.simplevpn.R;
import com.zaltavex.updater.Updater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import androidhost.AndroidHost;
import androidhost.ShadowLocalServerSocket;
import androidhost.ShadowLocalSocket;
import androidhost.ShadowVpnBuilder;
import apiserver.ApiStandIn;

/**
 * The app's part, under Robolectric: starts the SDK against the stand-in server and sends it each
 * line of a JSON-lines file of commands, printing every notification. A line's optional "until"
 * names the notification code that answers it; otherwise the first notification does. Then it
 * checks for an app update and downloads it.
 *
 * Run: mvn test -Dtest=ExampleApp [-Dcommands=other.jsonl]
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLocalSocket.class, ShadowLocalServerSocket.class, ShadowVpnBuilder.class})
public class ExampleApp {

    @Test
    public void run() throws Exception {
        ApiStandIn.start();
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost host = new AndroidHost(app);
        host.installNativeLibraries(System.getProperty("daemon.dir"));
        List<JsonObject> notifications = new CopyOnWriteArrayList<>();
        // The app's own screen, from which it starts the SDK.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VPNSDK.InitOVSCore(json -> {
            System.out.println("< " + json);
            notifications.add(JsonParser.parseString(json).getAsJsonObject());
        }, activity);
        host.await(() -> false, 500);

        for (String line : Files.readAllLines(Path.of(System.getProperty("commands", "example/commands.jsonl")))) {
            if (line.isBlank()) {
                continue;
            }
            JsonObject command = JsonParser.parseString(line).getAsJsonObject();
            int until = command.has("until") ? command.get("until").getAsInt() : -1;
            int seen = notifications.size();
            System.out.println("> " + line);
            VPNSDK.CmdProc(line);
            if (!host.await(() -> notifications.stream().skip(seen)
                    .anyMatch(n -> until < 0 || n.get("code").getAsInt() == until), 30000)) {
                System.out.println("  (no answer within 30 s)");
            }
        }

        // The app's update check, on its screen: the dialog, Download, and the install intent.
        new Updater().checkforupdates(activity, "https://downloads.service.example/simplevpn/version.txt");
        if (!host.await(() -> ShadowDialog.getLatestDialog() != null, 30000)) {
            System.out.println("update: no dialog");
            return;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("update dialog: " + ((TextView) dialog.findViewById(R.id.dialogtitle)).getText()
                + "\n  " + ((TextView) dialog.findViewById(R.id.message)).getText());
        dialog.findViewById(R.id.download).performClick();
        host.await(() -> ShadowToast.getLatestToast() != null, 30000);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(app).getNextStartedActivity();
        if (install != null) {
            System.out.println("install: " + install.getAction() + " " + install.getData() + " " + install.getType());
        }
    }
}
