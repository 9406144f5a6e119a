/*
 * Host stand-in: the part of Android that Robolectric records but does not carry out. It runs
 * the services an app starts, binds OpenVPNService, fires due alarms, and runs the activities an
 * app starts, granting or refusing the VPN permission as a user would.
 */
package androidhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.selsano.openvpn.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

public final class AndroidHost {
    public final Application app;
    /** What the user answers when an app asks for the VPN permission. */
    public boolean grantVpnPermission = true;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    public AndroidHost(Application app) {
        this.app = app;
        // A new app process: FileProvider's cache of its folders starts empty, though Robolectric
        // keeps class statics from one test to the next.
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // A new install: the VPN permission is not given yet.
        ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        // The device's own id, which Robolectric leaves unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0a2b9c3d4e6f");
        // The one OpenVPNService instance, which an app's bindService reaches.
        ServiceController<OpenVPNService> vpn = Robolectric.buildService(OpenVPNService.class).create();
        services.put(OpenVPNService.class.getName(), vpn);
        Intent bind = new Intent(app, OpenVPNService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, OpenVPNService.class), vpn.get().onBind(bind));
    }

    public OpenVPNService vpnService() {
        return (OpenVPNService) services.get(OpenVPNService.class.getName()).get();
    }

    /** Where the installer put the app's native programs. */
    public void installNativeLibraries(String dir) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.nativeLibraryDir = dir;
    }

    /** Lets 100 ms pass on the main looper and carries out what the app asked of Android. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        if (alarm != null && alarm.getTriggerAtMs() <= System.currentTimeMillis()) {
            alarms.getNextScheduledAlarm();
            try {
                alarm.operation.send();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // An implicit intent (such as an install) is left for the app to see.
        while ((intent = shadowOf(app).peekNextStartedActivity()) != null && intent.getComponent() != null) {
            startActivity(shadowOf(app).getNextStartedActivity());
        }
    }

    /** Steps until done says so, or timeoutMs of real time has passed; returns done's answer. */
    public boolean await(BooleanSupplier done, long timeoutMs) {
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                services.put(name, service);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        service.withIntent(intent).startCommand(0, ++startId);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Not one of the app's: the system's permission dialog, answered below.
            return;
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        ShadowActivity.IntentForResult permission = shadowOf(controller.get()).getNextStartedActivityForResult();
        if (permission != null) {
            if (grantVpnPermission) {
                ShadowVpnService.setPrepareResult(null);
            }
            shadowOf(controller.get()).callOnActivityResult(permission.requestCode,
                    grantVpnPermission ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
    }
}
