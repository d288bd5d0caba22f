// Stand-in for the player app's activity that P2Presenter serves (the host program, not rebuilt here):
// it shows the store list that P2Presenter fetches from the address in the loja.api setting.
package org.sopcast.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import s.h.e.l.teladeupdatebtv.LojaMainItem;
import s.h.e.l.teladeupdatebtv.LojaMyAdapter;
import s.h.e.l.teladeupdatebtv.P2Presenter;

public class SopCast extends Activity {
    private RecyclerView lista;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lista = new RecyclerView(this);
        lista.setLayoutManager(new LinearLayoutManager(this));
        setContentView(lista);
        new P2Presenter(this).execute(System.getProperty("loja.api"));
    }

    public void setList(List<LojaMainItem> list) {
        lista.setAdapter(new LojaMyAdapter(this, list));
    }
}
