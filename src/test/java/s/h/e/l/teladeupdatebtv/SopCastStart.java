/*
 * Starts the list activity under Robolectric against the same local server as LojaMainStart and
 * prints what it shows. open builds the activity, waits for its fetch through
 * LojaMainStart.awaitTasks and returns the list view; serve must have run first so that loja.api
 * is set. The command-line run then presses the first row's button and reports the dialog and the
 * first download.
 */
package s.h.e.l.teladeupdatebtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.TextView;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.sopcast.android.SopCast;

/** Starts the player's SopCast as the player does: mvn -q test -Dtest=SopCastStart -Djson=file. */
@RunWith(RobolectricTestRunner.class)
public class SopCastStart {

    /** Starts SopCast and waits for its list; returns the list's view. */
    static ViewGroup open() throws Exception {
        SopCast activity = Robolectric.buildActivity(SopCast.class).setup().get();
        LojaMainStart.awaitTasks();
        // The content view holds one child, the list, whose rows each carry a tag "1" text and a
        // tag "2" button.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void start() throws Exception {
        MockWebServer server = LojaMainStart.serveJsonFile();
        ViewGroup list = open();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("row " + i + ": " + ((TextView) list.getChildAt(i).findViewWithTag("1")).getText());
        }
        // Pressing only when a row exists keeps a failed or empty answer from throwing.
        if (list.getChildCount() > 0) {
            LojaMainStart.tap(list.getChildAt(0).findViewWithTag("2"), true);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + ", showing: " + dialog.isShowing());
            System.out.println("enqueued: " + LojaMainStart.enqueued(0).getUri());
        }
        server.shutdown();
    }
}
