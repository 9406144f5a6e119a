/*
 * Downloads an APK from a given link in the background and hands it to the system package
 * installer. The constructor stores the context, activity and titles in static fields.
 * startDownloadingApk records the link and starts an AsyncTask: onPreExecute shows a
 * non-cancelable progress dialog, doInBackground follows one redirect, streams the file into the
 * app's external downloads folder and publishes percentages, and onPostExecute closes the dialog
 * and shows a toast. The install intent is launched from doInBackground through OpenNewVersion.
 */
package com.zaltavex.updater;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zaltavex.simplevpn.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class DownloadApk extends Activity {

    /**
     * The dialog and its views are static, so every instance and task shares one dialog.
     * onPostExecute clears it so that the next download builds a fresh one.
     */
    private static ProgressBar bar;
    private static Dialog dialog;
    private static Context context;

    private static TextView message, perc;
    private static String downloadUrl;
    private String apptitleNorm;
    private static String apptitle;
    private static String TAG = "DownloadApk";
    private static Activity activity;

    public DownloadApk(Context ctx, String title) {
        context = ctx;
        // The cast needs an Activity, which owns the dialog window; any other Context throws
        // ClassCastException here.
        activity = (Activity) ctx;
        // Strips every character except ASCII letters and digits to form the file name, e.g.
        // "Simple VPN : 2.1" becomes "SimpleVPN21". apptitleNorm keeps the text shown in the
        // dialog.
        apptitle = title.replaceAll("[^a-zA-Z0-9]", "");
        apptitleNorm = title;
    }


    /**
     * Call this function to start downloading apk and installing it
     **/
    public void startDownloadingApk(String downloadUrlOfUpdate) {
        downloadUrl = downloadUrlOfUpdate;

        // A null link starts no task, so no dialog or toast appears.
        if (downloadUrl != null) {
            new DownloadNewVersion().execute();
        }
    }


    /**
     * Class for creating dialog/asynctask progressbar,
     * downloading apk and launching install intent
     **/
    private class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            try {
                // Builds a dialog only when none exists. Any exception while building it is
                // swallowed, and the download still runs.
                if (dialog == null) {

                    dialog = new Dialog(activity, R.style.ThemeDialog);
                    dialog.setContentView(R.layout.dialog_downloader);
                    dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

                    message = dialog.findViewById(R.id.message);
                    message.setText("Downloading " + apptitleNorm + "\n\nplease wait....");

                    perc = dialog.findViewById(R.id.percent);
                    bar = dialog.findViewById(R.id.progressBar);

                    dialog.setCancelable(false);
                    dialog.show();
                }

            } catch (Exception ex) {
            }
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            // AsyncTask calls this on the UI thread with the percentage from doInBackground, so
            // bar and perc must already exist from onPreExecute.
            bar.setIndeterminate(false);
            bar.setMax(100);
            bar.setProgress(values[0]);

            String msg = "";
            // 100 means every byte has arrived but the install has not yet started, so the text
            // reads "Finishing..." instead of a percentage.
            if (values[0] > 99) {
                msg = "Finishing... ";
            } else {
                msg = "Downloading... " + values[0] + "%";
            }
            perc.setText(msg);
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            try {
                if (dialog.isShowing()) {
                    if (dialog != null) {
                        dialog.dismiss();
                        dialog = null;
                    }
                }
            } catch (Exception ex) {
            }

            // The result is the flag from doInBackground. It is true only when the file was
            // written and the install intent was started.
            if (result == true) {
                Toast.makeText(context, "Download Finished.. Attempting to install..", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, "Error: Try Again - please report this to support@mail.example", Toast.LENGTH_SHORT).show();
            }

        }


        @Override
        protected Boolean doInBackground(String... args) {

            boolean flag = false;

            try {

                URLConnection urlconn = null;
                // Opens the link without following redirects and reads the Location header. If
                // there is none, new URL(null) throws and the catch opens the original link
                // directly.
                try { // if 302
                    URL actUrl = new URL(downloadUrl);
                    HttpURLConnection httpUrlConn = (HttpURLConnection) actUrl.openConnection();
                    httpUrlConn.setInstanceFollowRedirects(false);
                    String location = httpUrlConn.getHeaderField("Location");
                    httpUrlConn.disconnect();
                    URL secondURL = new URL(location);
                    urlconn = secondURL.openConnection();
                } catch (Exception e) {
                    //if no 302
                    URL url = new URL(downloadUrl);
                    urlconn = url.openConnection();
                }

                ContextWrapper cw = new ContextWrapper(context);
                // The APK goes into the app's own external downloads folder.
                File directory = cw.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                String destination =  directory.toString();
                File destinationFolder = new File(destination);
                File file = new File(destinationFolder, apptitle + ".apk");
                // A file left from an earlier download with the same name is removed before
                // writing.
                if (file.exists()) {
                    file.delete();
                }

                // try-with-resources closes both streams, even when reading fails, before the
                // install is launched.
                try (FileOutputStream fout = new FileOutputStream(file); InputStream in = urlconn.getInputStream()) {
                    // Float arithmetic keeps the percentage exact before the int cast, e.g. 512 of
                    // 2048 bytes gives (512*100)/2048 = 25.
                    float totalSize = urlconn.getContentLength();
                    float downloadedSize = 0;

                    byte[] buffer = new byte[1024];
                    int bufferLength = 0;

                    while ((bufferLength = in.read(buffer)) != -1) {
                        fout.write(buffer, 0, bufferLength);
                        downloadedSize += bufferLength;
                        // An unknown length (-1) gives no percentage.
                        if (totalSize > 0) {
                            publishProgress((int) ((downloadedSize * 100) / totalSize));
                        }
                    }
                }
                // This runs on the background thread; the intent is started through the static
                // context.
                OpenNewVersion(file.getAbsolutePath());
                flag = true;

            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.e(TAG, "Update Error: " + e.getMessage());
                flag = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return flag;
        }
    }




    /**
     * Called when download finishes
     **/
    public static void OpenNewVersion(String location) {
        // The MIME type marks the data as a package archive so the installer takes it. NEW_TASK
        // lets a non-Activity context start it, and the read grant gives the installer access to a
        // content URI.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(getUriFromFile(location), "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(i);
    }



    private static Uri getUriFromFile(String location) {
        Uri contentUri = null;

        // From Android N on, handing a file URI to another app throws FileUriExposedException, so
        // a FileProvider content URI is used instead. Its authority is the package name plus
        // ".provider" and must match a provider declared with that authority whose paths cover the
        // downloads folder.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            contentUri = Uri.fromFile(new File(location));
        } else {
            contentUri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", new File(location));
        }

        return contentUri;
    }



}
