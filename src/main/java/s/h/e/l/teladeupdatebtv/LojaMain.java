/*
 * Update screen that compares the installed version name with the versions in a remote list, then
 * either offers a download or moves on to MainActivity. With storage permission granted,
 * LojaPresenter fetches the list and calls back into setList. Without it, the permission is
 * requested and the fetch runs from onRequestPermissionsResult. The verificadoNoCreate flag stops
 * onStart from fetching a second time right after onCreate. On Android 8.0 and later the download
 * button also needs the install-unknown-apps permission, and the user is sent to that system
 * setting when it is missing.
 */
package s.h.e.l.teladeupdatebtv;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bin_p2p_oficial.svd.R;

import java.util.List;

public class LojaMain extends Activity {
    private static final int REQUEST_CODE_INSTALL_UNKNOWN_APPS = 1;
    Context context;
    private String appDownloadUrl;
    private static final int PERMISSAO_ARMAZENAMENTO = 1;
    /**
     * Set when onCreate has already started a fetch. onStart reads and clears it, so later onStart
     * calls, for example after returning from another screen, fetch again.
     */
    private boolean verificadoNoCreate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(this.getLayoutInflater().inflate(R.layout.loja_item, null));
        if (verificarPermissoesDeArmazenamento()) {
            // When the system property loja.api is set, it overrides the built-in endpoint value.
            String ApiEncodada = System.getProperty("loja.api", a_2.d("96088988e4d0bf84e56723e9733cedc0ce91588f305c3dd78a6bc2e492a3067a6d348a5d533a4a8a00ddf44467867317"));
            new LojaPresenter(this).execute(ApiEncodada);
            verificadoNoCreate = true;

        } else {
            solicitarPermissoesDeArmazenamento();
        }

    }


    @Override
    protected void onStart() {
        super.onStart();
        // On the first start this fetches only if onCreate could not. On every later start it
        // fetches whenever storage permission is granted.
        if (verificarPermissoesDeArmazenamento() && !verificadoNoCreate) {
            String ApiEncodada = System.getProperty("loja.api", a_2.d("96088988e4d0bf84e56723e9733cedc0ce91588f305c3dd78a6bc2e492a3067a6d348a5d533a4a8a00ddf44467867317"));
            new LojaPresenter(this).execute(ApiEncodada);
        }
        verificadoNoCreate = false;
    }


    /**
     * Called by LojaPresenter with the parsed items, possibly none. The first item whose version
     * differs from the installed one wins, even if it is older. An empty list, or a list where
     * every version matches, sends the user on to MainActivity.
     */
    public void setList(List<LojaMainItem> itemList) {
        String versaoAtual = getAppVersion();

        boolean versaoDiferente = false;
        LojaMainItem novaVersao = null;
        for (LojaMainItem item1 : itemList) {
            // The presenter turns missing fields into empty strings. The comparison is exact, so
            // "1.0" and "1.0.0" count as different.
            if (!item1.getVersao().equals(versaoAtual)) {
                versaoDiferente = true;
                novaVersao = item1;
                break;
            }
        }

        if (versaoDiferente) {
            // Views in the loja_item layout are found by tag: 1 is the description text, 2 the
            // download button, and 3 an optional view that is shown only if present.
            View conteudo = getWindow().findViewById(android.R.id.content);
            View viewTag3 = conteudo.findViewWithTag(String.valueOf(3));
            if (!(viewTag3 == null)) {
                viewTag3.setVisibility(View.VISIBLE);
            }
            TextView textView = getWindow().getDecorView().findViewWithTag(String.valueOf(1));
            ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content).getRootView();
            final ImageButton botao = rootView.findViewWithTag(String.valueOf(2));
            textView.setText(novaVersao.getDescricao());
            // Kept in a field so the click listener uses the URL from the latest setList call.
            appDownloadUrl = novaVersao.getDownloadUrl();
            botao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The permission is checked at click time, so after granting it in settings
                    // the user taps the button again.
                    if (verificarPermissaoInstallPackages()) {

                        Context context = view.getContext();
                        DownloadHelper downloadHelper = new DownloadHelper(context);
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View customView = inflater.inflate(R.layout.custom_dialog, null);
                        final AlertDialog.Builder alerta = new AlertDialog.Builder(context);
                        alerta.setView(customView);
                        alerta.setCancelable(true);
                        AlertDialog alert = alerta.create();
                        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        alert.show();
                        // Allows four attempts. The dialog stays open until a successful download
                        // dismisses it.
                        downloadHelper.iniciarDownloadApk(context, appDownloadUrl, alert, 4);

                    } else {
                        solicitarPermissaoInstallUnknownApps();
                    }
                }
            });
            textView.setVisibility(View.VISIBLE);
            botao.setVisibility(View.VISIBLE);
        } else {
            Intent vendoViewIntent = new Intent(LojaMain.this, MainActivity.class);
            startActivity(vendoViewIntent);
            finish();
        }


    }

    /**
     * Returns this package's versionName, or an empty string if the lookup fails.
     */
    public String getAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String versionName = packageInfo.versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }










    //CONTROLE PERMISSOES APP
    public boolean verificarPermissoesDeArmazenamento() {
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Both read and write must be granted; either one alone counts as missing.
        return readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED;
    }

    public void solicitarPermissoesDeArmazenamento() {
        if (!verificarPermissoesDeArmazenamento()) {
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, PERMISSAO_ARMAZENAMENTO);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSAO_ARMAZENAMENTO) {
            // Only the first result is checked, which is the read permission in the order
            // requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String ApiEncodada = System.getProperty("loja.api", a_2.d("96088988e4d0bf84e56723e9733cedc0ce91588f305c3dd78a6bc2e492a3067a6d348a5d533a4a8a00ddf44467867317"));
                new LojaPresenter(LojaMain.this).execute(ApiEncodada);
            }
        }
    }


    private boolean verificarPermissaoInstallPackages() {
        // Before Android 8.0 there is no per-app install permission, so the check passes.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            return getApplicationContext().getPackageManager().canRequestPackageInstalls();
        } else {
            return true;
        }
    }

    public void solicitarPermissaoInstallUnknownApps() {
        // On older versions there is no such settings screen, so nothing happens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, REQUEST_CODE_INSTALL_UNKNOWN_APPS);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_INSTALL_UNKNOWN_APPS) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                getPackageManager().canRequestPackageInstalls();
            }
        }
    }
}
