import android.app.Activity;
import android.app.Application;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renlalin.vpnsdk.VPNSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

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
 * names the notification code that answers it; otherwise the first notification does.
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
    }
}
