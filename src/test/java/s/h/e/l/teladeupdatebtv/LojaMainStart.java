/*
 * Helpers that run LojaMain inside Robolectric against a local HTTPS server, plus a command-line
 * run that prints what the screen shows. serve builds the server, makes the whole JVM trust its
 * certificate and puts its URL in the loja.api system property, so it must run before any activity
 * is built. launch grants storage, builds the activity and calls awaitTasks, which drains the
 * AsyncTask serial executor and then the main looper. tap, enqueued and complete then act out a
 * download button press and the DownloadManager's answer, request id by request id.
 */
package s.h.e.l.teladeupdatebtv;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Starts LojaMain as the launcher does: mvn -q test -Dtest=LojaMainStart [-Djson=file] [-Dinstall=no]. */
@RunWith(RobolectricTestRunner.class)
public class LojaMainStart {

    /** The update API over HTTPS on this machine: answers json, or HTTP 500 when json is null; loja.api points at it. */
    static MockWebServer serve(final String json) throws Exception {
        HeldCertificate certificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
        // Makes every HttpsURLConnection in this JVM trust that certificate; the setting is
        // global, so each call to serve replaces the trust set up by the one before it.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        MockWebServer server = new MockWebServer();
        // The server presents that same certificate; false means it does not tunnel through a
        // proxy.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Every path gets the same answer, so the request URL the app uses is not checked
                // here; a null json gives status 500 with no body, which the tests treat as a
                // failed API.
                return json == null ? new MockResponse().setResponseCode(500) : new MockResponse().setBody(json);
            }
        });
        server.start();
        // Set only after start because server.url needs the bound port; the list activity reads
        // this property in onCreate, so serve must run before the activity is built.
        System.setProperty("loja.api", server.url("/api").toString());
        return server;
    }

    /** Serves the file that -Djson names, or HTTP 500 without one. */
    static MockWebServer serveJsonFile() throws Exception {
        String file = System.getProperty("json");
        // The file is read whole as UTF-8 and served unparsed; with no -Djson the server answers
        // 500.
        return serve(file == null ? null : new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
    }

    /**
     * LojaMainTest calls this between a denied and a granted permission result, so the grant is
     * real in the shadow when it is reported.
     */
    static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Starts LojaMain with the storage permissions granted and waits for its update check. */
    static LojaMain launch() throws Exception {
        grantStorage();
        // setup runs create, start and resume; with storage already granted, the update check is
        // expected to start without a permission prompt.
        LojaMain activity = Robolectric.buildActivity(LojaMain.class).setup().get();
        // Without this wait the activity would be returned before its update check has answered.
        awaitTasks();
        return activity;
    }

    /** Waits for the AsyncTasks queued so far, then runs what they posted to the main thread. */
    static void awaitTasks() throws Exception {
        // The serial executor runs tasks one at a time in submission order, so once this empty
        // marker has run, every task queued before it has finished; the 20-second limit turns a
        // hung request into a TimeoutException instead of a stuck run.
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(20, TimeUnit.SECONDS);
        // Results posted to the main looper run only when it is idled here, after the background
        // work is done.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns "none" rather than null so the report always prints a value; getNextStartedActivity
     * also removes the intent it returns, so a later call sees the next one.
     */
    static String started(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? "none" : intent.toString();
    }

    @Test
    public void start() throws Exception {
        // Without -Djson the server answers 500, which the tests expect to end in a toast and
        // MainActivity.
        MockWebServer server = serveJsonFile();
        LojaMain activity = launch();
        View root = activity.getWindow().getDecorView();
        // Views are found by tag: "1" holds the version text and "2" is the download button, as
        // LojaMainTest reads them.
        TextView text = root.findViewWithTag("1");
        View button = root.findViewWithTag("2");
        System.out.println("tag 1 text: " + text.getText());
        System.out.println("button 2 visible: " + (button.getVisibility() == View.VISIBLE));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        System.out.println("next activity: " + started(activity));
        System.out.println("finishing: " + activity.isFinishing());
        // A finishing activity has already handed over to MainActivity, as
        // upToDateOpensMainActivity expects, so there is no button to press.
        if (!activity.isFinishing()) {
            // Any value but "no", an absent property included, lets the app install packages.
            boolean canInstall = !"no".equals(System.getProperty("install"));
            System.out.println("tapping button 2, may install packages: " + canInstall);
            tap(button, canInstall);
            if (canInstall) {
                // LojaMainTest expects this dialog to hold a ProgressBar while the download runs.
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                System.out.println("dialog showing: " + dialog.isShowing());
                // The shadow numbers requests from 0, so this is the first download enqueued.
                ShadowDownloadManager.ShadowRequest request = enqueued(0);
                System.out.println("enqueued: " + request.getUri() + " -> " + request.getDestination());
                // Marking it successful and broadcasting completion is what starts the installer
                // and closes the dialog.
                complete(0, DownloadManager.STATUS_SUCCESSFUL);
                Intent install = shadowOf(activity).getNextStartedActivity();
                System.out.println("download done, installer: " + install.getAction() + " " + install.getType() + " " + install.getData());
                System.out.println("dialog showing: " + dialog.isShowing());
            } else {
                // Without the install right the tap is expected to open the unknown-sources
                // settings instead of downloading.
                Intent settings = shadowOf(activity).getNextStartedActivity();
                System.out.println("settings: " + settings.getAction() + " " + settings.getData());
            }
        }
        server.shutdown();
    }

    /** Taps a download button on a device whose public Downloads folder exists, with or without the right to install packages. */
    static void tap(View button, boolean canInstall) {
        // Sets what PackageManager.canRequestPackageInstalls answers, which decides between
        // downloading and opening the settings screen.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(canInstall);
        // Robolectric's external storage starts empty, so the folder is made here to match a real
        // device.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        button.performClick();
        // Runs whatever the click posted, such as showing the dialog, before the caller looks at
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ShadowDownloadManager.ShadowRequest enqueued(long id) {
        // getRequest returns the framework Request; the second shadowOf exposes its URI,
        // destination and status.
        return shadowOf(shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class)).getRequest(id));
    }

    /** The device's DownloadManager ends download id with status and says so. */
    static void complete(long id, int status) {
        // The status is set before the broadcast so that a query the app makes when the broadcast
        // arrives already sees it.
        enqueued(id).setStatus(status);
        // Sent through the application, so any receiver registered for ACTION_DOWNLOAD_COMPLETE
        // gets the id.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Broadcasts are delivered on the main looper, so idling hands this one over before the
        // method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
