/*
 * Robolectric tests of the list activity: one row per item on success, a toast and no rows on a
 * 500, and a row's button downloading that row's item. They reuse LojaMainStart for the server,
 * the wait for the launch, the tap and the download completion, and LojaMainTest.json for the
 * answers. Unlike the update screen, a failed download here is expected to be tried only once.
 */
package s.h.e.l.teladeupdatebtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.view.ViewGroup;
import android.widget.TextView;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SopCastTest {
    /**
     * Every test sets it, since stopServer shuts it down after each one.
     */
    private MockWebServer server;

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    @Test
    public void listFromTheServerShowsARowPerItem() throws Exception {
        server = LojaMainStart.serve(LojaMainTest.json("2.0", "3.0"));
        ViewGroup list = SopCastStart.open();
        // Two items give two rows, and row 1 shows the second item, 3.0, so the order of the
        // answer is kept.
        assertEquals(2, list.getChildCount());
        assertEquals("Versao 3.0", ((TextView) list.getChildAt(1).findViewWithTag("1")).getText().toString());
        // No toast on success, which tells this case apart from the failed one.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void failedApiToastsAndShowsNoRows() throws Exception {
        server = LojaMainStart.serve(null);
        ViewGroup list = SopCastStart.open();
        assertNotNull(ShadowToast.getLatestToast());
        assertEquals(0, list.getChildCount());
    }

    @Test
    public void rowButtonDownloadsItsItemWithOneTry() throws Exception {
        server = LojaMainStart.serve(LojaMainTest.json("2.0", "3.0"));
        // Row 1's button must download item 3.0, not the first item.
        LojaMainStart.tap(SopCastStart.open().getChildAt(1).findViewWithTag("2"), true);
        assertEquals("Download do aplicativo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("https://localhost/3.0.apk", LojaMainStart.enqueued(0).getUri().toString());
        // After one failure the count stays at 1: no retry, unlike the four tries on the update
        // screen.
        LojaMainStart.complete(0, DownloadManager.STATUS_FAILED);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class)).getRequestCount());
    }
}
