// Stand-in for the player app's activity that P2Presenter serves (the host program, not rebuilt here).
package org.sopcast.android;

import android.app.Activity;

import java.util.List;

import s.h.e.l.teladeupdatebtv.LojaMainItem;

public class SopCast extends Activity {
    public void setList(List<LojaMainItem> list) {
    }
}
