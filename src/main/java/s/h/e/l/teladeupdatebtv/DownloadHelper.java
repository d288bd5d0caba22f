/*
 * Downloads an APK through the system DownloadManager into the app's external Downloads folder and
 * opens the package installer when it finishes. iniciarDownloadApk enqueues the request and
 * registers a receiver that waits for the matching completion broadcast. On success it dismisses
 * the caller's dialog and opens the file through a FileProvider URI; otherwise it starts again
 * with one fewer attempt. The attempt counter is the only bound on these repeats.
 */
package s.h.e.l.teladeupdatebtv;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.core.content.FileProvider;

import java.io.File;

public class DownloadHelper {


    private static final String TAG = "DownloadHelper";
    public DownloadHelper(Context context) {
    }


    /**
     * tentativasRestantes counts this attempt too: a value of 4 allows at most four downloads, and
     * 0 or less does nothing and leaves the dialog open.
     */
    public static void iniciarDownloadApk(final Context context, final String downloadUrl,
                                          AlertDialog alert, int tentativasRestantes) {
        if (tentativasRestantes <= 0) {
            return;
        }

        // When this check fails, nothing is enqueued and no receiver is registered.
        if (temEspacoSuficiente()) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            String fileName = "MeuApp.apk";
            final File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName);

            // Removes a file left from an earlier run, so DownloadManager writes to the same fixed
            // name each time.
            if (file.exists()) {
                file.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationUri(Uri.fromFile(file));
            final long downloadId = downloadManager.enqueue(request);

            BroadcastReceiver onComplete = new BroadcastReceiver() {
                public void onReceive(Context ctxt, Intent intent) {
                    // The completion broadcast arrives for downloads other than this one too. -1
                    // is the default when the extra is missing, and it never matches an enqueued
                    // id.
                    long referenceId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);

                    if (downloadId == referenceId) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);
                        Cursor c = downloadManager.query(query);

                        // An empty cursor, for example when the download was removed, skips both
                        // install and retry, but the cursor is still closed and the receiver
                        // unregistered.
                        if (c.moveToFirst()) {
                            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);

                            if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                                alert.dismiss();
                                context.getApplicationContext().getPackageName();
                                // This authority must match the FileProvider declared in the
                                // manifest, or getUriForFile throws.
                                String authority = "com.udate.p2" + ".provider";

                                Uri fileUri = FileProvider.getUriForFile(context, authority, file);
                                Intent install = new Intent(Intent.ACTION_VIEW);
                                install.setDataAndType(fileUri, "application/vnd.android.package-archive");
                                // NEW_TASK is needed because context may not be an Activity. The
                                // read grant lets the installer open the content URI.
                                install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                context.startActivity(install);
                            } else {
                                 // Each retry registers its own receiver. This receiver
                                 // unregisters below, after the call returns.
                                 iniciarDownloadApk(context, downloadUrl, alert, tentativasRestantes - 1);
                            }
                        }

                        c.close();
                        // Unregistering only after the matching id keeps the receiver alive
                        // through unrelated downloads.
                        context.unregisterReceiver(this);
                    }
                }
            };

            context.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
    }



    /**
     * Checks the public Downloads directory, not the app-specific folder the file is written to. A
     * missing directory returns false.
     */
    private static boolean temEspacoSuficiente() {
        File fileDownloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        if (fileDownloads.exists()) {
            long espacoDisponivel = fileDownloads.getUsableSpace();

            long espacoNecessario = 1;

            return espacoDisponivel >= espacoNecessario;
        }

        return false;
    }

}
