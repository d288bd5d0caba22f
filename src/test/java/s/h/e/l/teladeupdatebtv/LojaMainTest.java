/*
 * Robolectric tests of LojaMain's update check at launch and its download flow, each against a
 * fresh local server from LojaMainStart.serve. json builds API answers whose items differ only by
 * version, so a test can check which item the activity picks and which URL it downloads. Other
 * tests cover a failed or unreachable API, denied storage, a missing install right and repeated
 * download failures. Each test keeps its server in a field so the @After method can shut it down.
 */
package s.h.e.l.teladeupdatebtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LojaMainTest {
    /**
     * Set by every test before the activity starts; stopServer calls shutdown on it, so a test
     * that left it null would fail in teardown.
     */
    private MockWebServer server;

    /** The API's answer with one item per version; each item's aicon names its version. */
    static String json(String... versions) {
        StringBuilder data = new StringBuilder();
        for (String v : versions) {
            data.append(data.length() == 0 ? "" : ",").append("{\"ateam\":\"").append(v)
                    .append("\",\"aicon\":\"Versao ").append(v).append("\",\"bteam\":\"https://localhost/").append(v).append(".apk\"}");
        }
        return "{\"success\":\"true\",\"code\":\"200\",\"data\":[" + data + "]}";
    }

    /**
     * Keeps the server in the field for teardown; launch then grants storage and waits for the
     * check.
     */
    LojaMain launch(String json) throws Exception {
        server = LojaMainStart.serve(json);
        return LojaMainStart.launch();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void newVersionShowsTheFirstDifferentItemAndItsButton() throws Exception {
        // With versions 1.0, 2.0 and 3.0 the expected item is the second, the first one whose
        // version differs from 1.0, not the newest.
        LojaMain activity = launch(json("1.0", "2.0", "3.0"));
        View root = activity.getWindow().getDecorView();
        assertEquals("Versao 2.0", ((TextView) root.findViewWithTag("1")).getText().toString());
        assertEquals(View.VISIBLE, root.findViewWithTag("2").getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upToDateOpensMainActivity() throws Exception {
        // A single item 1.0 counts as up to date: the activity hands over to MainActivity and
        // finishes.
        LojaMain activity = launch(json("1.0"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedApiToastsAndOpensMainActivity() throws Exception {
        // A 500 answer must still lead on to MainActivity, after a toast.
        LojaMain activity = launch(null);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableApiToastsAndOpensMainActivity() throws Exception {
        // Starting the server and stopping it at once leaves loja.api pointing at a closed port,
        // so the request fails to connect instead of getting an error status.
        server = LojaMainStart.serve(null);
        server.shutdown();
        LojaMain activity = LojaMainStart.launch();
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForStorageAndChecksOnceGranted() throws Exception {
        server = LojaMainStart.serve(json("2.0"));
        // Built directly rather than through LojaMainStart.launch, which would grant storage and
        // skip the prompt.
        LojaMain activity = Robolectric.buildActivity(LojaMain.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, asked.requestedPermissions);
        // A denial must not start the check: after the wait the server has seen no request.
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        LojaMainStart.awaitTasks();
        assertEquals(0, server.getRequestCount());
        // The permissions are granted in the shadow as well as reported, so a check of the real
        // permission state also passes; then exactly one request is expected.
        LojaMainStart.grantStorage();
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        LojaMainStart.awaitTasks();
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void tapDownloadsTheUpdateAndOpensTheInstaller() throws Exception {
        LojaMain activity = launch(json("2.0"));
        // true lets the app install packages, so the tap should download rather than open
        // settings.
        LojaMainStart.tap(activity.getWindow().getDecorView().findViewWithTag("2"), true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getView() instanceof ProgressBar);
        ShadowDownloadManager.ShadowRequest request = LojaMainStart.enqueued(0);
        assertEquals("https://localhost/2.0.apk", request.getUri().toString());
        // The APK is expected as MeuApp.apk in the app's own external Downloads folder, not in the
        // public one that tap creates.
        assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "MeuApp.apk")), request.getDestination());
        LojaMainStart.complete(0, DownloadManager.STATUS_SUCCESSFUL);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer gets a content URI from the app's file provider, which maps that same
        // downloaded file.
        assertEquals("content://com.udate.p2.provider/downloads/MeuApp.apk", install.getData().toString());
        // The progress dialog must close once the download succeeds.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedDownloadIsTriedFourTimesInAll() throws Exception {
        LojaMain activity = launch(json("2.0"));
        LojaMainStart.tap(activity.getWindow().getDecorView().findViewWithTag("2"), true);
        // Each failure is expected to enqueue a new request with the next id, so ids 0 to 3 are
        // the first try and three retries; after the fourth failure no fifth request and no
        // installer follow.
        for (long id = 0; id < 4; id++) {
            LojaMainStart.complete(id, DownloadManager.STATUS_FAILED);
        }
        assertEquals(4, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutInstallRightOpensItsSettings() throws Exception {
        LojaMain activity = launch(json("2.0"));
        LojaMainStart.tap(activity.getWindow().getDecorView().findViewWithTag("2"), false);
        // Without the install right the app is expected to ask for the unknown-sources settings of
        // a fixed package through startActivityForResult with request code 1.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:com.bin_p2p_oficial.svd", settings.intent.getDataString());
        assertEquals(1, settings.requestCode);
    }
}
