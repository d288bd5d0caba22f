/*
 * Empty activity that the update-check tests expect to be opened next.
 */
package s.h.e.l.teladeupdatebtv;

import android.app.Activity;

public class MainActivity extends Activity {
}
