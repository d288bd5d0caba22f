/*
 * Receives the raw update-list response for LojaMain, passes it through a_2.d, parses the result
 * as JSON and hands a list of LojaMainItem to setList. Each element of the data array maps ateam
 * to version, aicon to description and bteam to download URL. Missing fields become empty strings.
 */
package s.h.e.l.teladeupdatebtv;

import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LojaPresenter implements ApiRequest.ApiResponse {



    private LojaMain activity;

    public LojaPresenter(LojaMain activity) {
        this.activity = activity;
    }

    public void execute(String s) {
        new ApiRequest().execute(s, this);
    }

    @Override
    public void onResponse(@Nullable String s) {
        List<LojaMainItem> itemList = new ArrayList<>();
        // Runs before the check below, so null and the "error" value both go through a_2.d first,
        // and the check tests what it returns.
        s = a_2.d(s);
        if (s != null && !s.equals("error")) {
            try {
                JSONObject Objetojson = new JSONObject(s);//Cria um objeto json
                String success = Objetojson.optString("success", "");
                String code = Objetojson.optString("code", "");
                // Throws when the data key is missing or not an array, which sends control to the
                // catch block.
                JSONArray jsonArray = Objetojson.getJSONArray("data");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);//Itera pela Array
                    String versao = jsonObject.optString("ateam", "");
                    String descricao = jsonObject.optString("aicon", "");
                    String downloadUrl = jsonObject.optString("bteam", "");



                    //Adiciona na Array de lista os dados
                    itemList.add(new LojaMainItem(versao, descricao, downloadUrl));

                }

                // Called once, after the loop. An empty data array gives an empty list, which
                // LojaMain treats as up to date.
                activity.setList(itemList);

            } catch (Exception e) {
                // Any parse failure calls onResponse again with "error" to reach the failure
                // branch.
                onResponse("error");
            }
        } else {
            // On failure an empty list is still delivered, so LojaMain moves on to MainActivity. A
            // fixed message is then shown as a short toast.
            activity.setList(itemList);
            String encodedText = "REVMSUdVRSBBIFZQTiBPVSBWRVJJRklDQSBBIElOVEVSTkVU";
            byte[] decodedBytes = Base64.decode(encodedText, Base64.DEFAULT);
            String decodedText = new String(decodedBytes, StandardCharsets.UTF_8);
            Toast.makeText(activity, decodedText, Toast.LENGTH_SHORT).show();

        }

    }




}
