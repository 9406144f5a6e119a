/*
 * Runs Updater.checkforupdates against the API server, which serves a version file and an APK. It
 * observes the outcome through Robolectric's records of dialogs, toasts and started activities. A
 * version newer than the installed one opens a dialog whose download button saves the APK in the
 * app's external downloads directory and starts an install view through a content URI. The
 * remaining tests cover an equal version, an answer without a link, cancel, and a failed download.
 */
package com.zaltavex.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.zaltavex.simplevpn.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import androidhost.AndroidHost;
import apiserver.ApiStandIn;
import okhttp3.mockwebserver.MockResponse;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private static final String VERSION_URL = "https://downloads.service.example/simplevpn/version.txt";
    private ApiStandIn api;
    private AndroidHost host;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        api = ApiStandIn.start();
        host = new AndroidHost(RuntimeEnvironment.getApplication());
        // A set-up activity provides the context, package manager and window the dialog needs.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private Dialog updateDialog() {
        new Updater().checkforupdates(activity, VERSION_URL);
        // The check runs off the test thread, and await lets the host run until a dialog is shown.
        assertTrue(host.await(() -> ShadowDialog.getLatestDialog() != null, 20000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        Dialog dialog = updateDialog();
        assertEquals("Simple VPN Update : 1.1", ((TextView) dialog.findViewById(R.id.dialogtitle)).getText().toString());

        dialog.findViewById(R.id.download).performClick();
        assertTrue(host.await(() -> ShadowToast.getLatestToast() != null, 20000));
        assertEquals("Download Finished.. Attempting to install..", ShadowToast.getTextOfLatestToast());

        // The file name joins the app name with the version digits, so 1.1 becomes
        // SimpleVPN11.apk.
        File apk = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "SimpleVPN11.apk");
        // Byte-for-byte equality with the served file shows the download was neither cut short nor
        // altered.
        assertArrayEquals(Files.readAllBytes(Path.of(System.getProperty("stubs.dir"), "server/data/simplevpn.apk")),
                Files.readAllBytes(apk.toPath()));
        assertTrue(api.requests().contains("downloads.service.example/files/simplevpn.apk"));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The install view uses the app's provider authority, not a file URI.
        assertEquals("content://com.zaltavex.simplevpn.provider/downloads/SimpleVPN11.apk", install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    private void assertNoDialogAfterTheCheck() {
        new Updater().checkforupdates(activity, VERSION_URL);
        // Seeing the version request proves the check ran, and the extra 500 ms gives a wrong
        // dialog time to appear before asserting there is none.
        assertTrue(host.await(() -> api.requests().contains("downloads.service.example/simplevpn/version.txt"), 20000));
        host.await(() -> false, 500);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void sameVersionShowsNoDialog() {
        // Makes the installed version equal to the served 1.1, so there is nothing to update.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionName = "1.1";
        assertNoDialogAfterTheCheck();
    }

    @Test
    public void answerWithoutALinkShowsNoDialog() {
        // A page without a download link is treated as no update.
        api.answerPath("simplevpn/version.txt", new MockResponse().setBody("<html>Down for maintenance</html>"));
        assertNoDialogAfterTheCheck();
    }

    @Test
    public void cancelDismissesTheDialog() {
        Dialog dialog = updateDialog();
        dialog.findViewById(R.id.cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedDownloadToastsTheError() {
        // Only the APK fetch fails, so the dialog still appears and the error shows after the
        // download click.
        api.failPath("simplevpn/latest.apk");
        updateDialog().findViewById(R.id.download).performClick();
        assertTrue(host.await(() -> ShadowToast.getLatestToast() != null, 20000));
        assertEquals("Error: Try Again - please report this to support@mail.example", ShadowToast.getTextOfLatestToast());
        // No install activity is started after a failed download.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
