/*
 * Checks a version link for a newer build and offers to install it. checkforupdates fetches a text
 * reply of the form version#link through VersionRequests and compares the version with the
 * installed versionName. When they differ, updatedialog shows a non-cancelable dialog whose
 * download button hands the link to DownloadApk.
 */
package com.zaltavex.updater;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zaltavex.simplevpn.R;

@SuppressWarnings("ConstantConditions")
public class Updater {

   @SuppressWarnings("ConstantConditions")
   public void checkforupdates(Context context, String versionUrl)
   {
        VersionRequests vreq = new VersionRequests(context, versionUrl);
        vreq.Do_Async(new VolleyCallback() {
            @Override
            public void onSuccess(String result) {

                String[] server = result.split("#");
                // An answer without "version#link", such as an error page, offers no update.
                if (server.length < 2) {
                    return;
                }
                String vcode = server[0];
                String url = server[1];

                //# Check and Compare
                if (!vcode.equals(GetAppsVersion(context))) {
                    // Versions are compared as plain strings, so any difference shows the dialog,
                    // including an older version on the server.
                    updatedialog(context, vcode, url);
                }

            }
            @Override
            public void onErrorResponse(String error) {
            }
        });
    }




    public void updatedialog(Context context, String Version, String Link) {

        final String cversion = Version;
        final String clink = Link;

        // The dialog is made non-cancelable below, so only the cancel and download buttons close
        // it.
        final Dialog dialog = new Dialog(context, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_update);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        LinearLayout cancel = dialog.findViewById(R.id.cancel);
        LinearLayout download = dialog.findViewById(R.id.download);

        cancel.setVisibility(View.VISIBLE);
        dialog.findViewById(R.id.Linear2Buttons).setVisibility(View.VISIBLE);

        ((TextView)dialog.findViewById(R.id.dialogtitle)).setText("Simple VPN Update : " + cversion);
        ((TextView) dialog.findViewById(R.id.message)).setText("There is an update available please click download to install now!" +
                "\nOr alternatively please visit https://downloads.example to download from website.");

        download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                // This title also becomes the file name once stripped, e.g. version "2.1" saves as
                // SimpleVPN21.apk.
                DownloadApk downloadAndInstallAppBgThread = new DownloadApk(context, "Simple VPN : " + cversion);
                downloadAndInstallAppBgThread.startDownloadingApk(clink);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setCancelable(false);
        dialog.show();
    }



    /**
     * Returns the current app version name
     **/
    private String GetAppsVersion(Context context) {
        // Initialize a package info to null
        PackageInfo packageInfo = null;
        // get package manager
        PackageManager packageManager = context.getPackageManager();
        // Initialize a package info, it will hold application package information
        try {
            // Flag 0 asks only for basic package info, which is enough for versionName.
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        return packageInfo.versionName;
    }






}
