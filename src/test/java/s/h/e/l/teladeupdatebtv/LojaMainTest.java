package s.h.e.l.teladeupdatebtv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LojaMainTest {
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

    LojaMain launch(String json) throws Exception {
        server = LojaMainStart.serve(json);
        LojaMainStart.grantStorage();
        LojaMain activity = Robolectric.buildActivity(LojaMain.class).setup().get();
        LojaMainStart.awaitTasks();
        return activity;
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void newVersionShowsTheFirstDifferentItemAndItsButton() throws Exception {
        LojaMain activity = launch(json("1.0", "2.0", "3.0"));
        View root = activity.getWindow().getDecorView();
        assertEquals("Versao 2.0", ((TextView) root.findViewWithTag("1")).getText().toString());
        assertEquals(View.VISIBLE, root.findViewWithTag("2").getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void upToDateOpensMainActivity() throws Exception {
        LojaMain activity = launch(json("1.0"));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedApiToastsAndOpensMainActivity() throws Exception {
        LojaMain activity = launch(null);
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableApiToastsAndOpensMainActivity() throws Exception {
        server = LojaMainStart.serve(null);
        server.shutdown();
        LojaMainStart.grantStorage();
        LojaMain activity = Robolectric.buildActivity(LojaMain.class).setup().get();
        LojaMainStart.awaitTasks();
        assertNotNull(ShadowToast.getLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForStorageAndChecksOnceGranted() throws Exception {
        server = LojaMainStart.serve(json("2.0"));
        LojaMain activity = Robolectric.buildActivity(LojaMain.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(storage, asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        LojaMainStart.awaitTasks();
        assertEquals(0, server.getRequestCount());
        LojaMainStart.grantStorage();
        activity.onRequestPermissionsResult(asked.requestCode, storage, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        LojaMainStart.awaitTasks();
        assertEquals(1, server.getRequestCount());
    }
}
