/*
 * Fetches a URL over HTTPS on a background thread and hands the body to a callback on the UI
 * thread. execute wraps the callback in a new APIConnector task. doInBackground reads the
 * response, and onPostExecute passes either that text or the literal "error" to
 * ApiResponse.onResponse, so callers never receive null from this path.
 */
package s.h.e.l.teladeupdatebtv;

import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class ApiRequest {
    public void execute (String param, ApiResponse callback) {
        new APIConnector(callback).execute(param);
    }
    public interface ApiResponse {
        void onResponse(@Nullable String response);
    }

    
    /**
     * An AsyncTask instance can run only once, so execute builds a new connector for each request.
     */
    public class APIConnector extends AsyncTask<String, Void, String>{
        private ApiResponse apiResponse;

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A null result means a non-200 status or an exception in doInBackground. It is
            // replaced by "error", the value the presenters check for.
            if (s!=null)
            {
                apiResponse.onResponse(s);
            }
            else {
                apiResponse.onResponse("error");
            }

        }

        public APIConnector(ApiResponse apiResponse) {
            this.apiResponse = apiResponse;
        }

        @Override
        protected String doInBackground(String... params) {
            HttpsURLConnection connection = null;
            StringBuffer buffer = new StringBuffer();
            try {
                URL url = new URL(params[0]);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(5000);

                connection.setDoInput(true);

                // getResponseCode sends the request. Any status other than 200, including
                // redirects and other 2xx codes, makes the method return null.
                int codigo = connection.getResponseCode();

                if (codigo == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String linha;
                    // readLine drops line terminators, so a multi-line body is joined without
                    // newlines: "a\nb" becomes "ab".
                    while ((linha = br.readLine()) != null) {
                        buffer.append(linha);
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                Log.e("erro", e.toString());
                return null;
            } finally {
                // Runs on every exit path, including the early returns, so the connection is
                // released each time.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return buffer.toString();
        }
    }

}
