/*
 * POSTs form data to a back-end path on a background thread and returns the reply as JSON.
 * doInBackground joins the base URL and the path, encodes the second map as the body, and parses
 * whichever stream the response code points to. Any exception along the way is logged and turned
 * into the error object.
 */
package bg.api.lima.tasks;

import android.os.AsyncTask;

import bg.api.lima.MyApplication;
import bg.api.lima.utils.Constants;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Calls the back-end: params are {"url": path}, the form data and optionally {"api_url": base}
 * (ORION when absent). The data is POSTed form-encoded in UTF-8 and the reply's JSON comes back.
 * A failure comes back as {"response":{},"errors":{"api_call": message}}, never null.
 */
public class ApiCall extends AsyncTask<Map<String, String>, Void, JSONObject> {

    private static final int TIMEOUT_MS = 20000;

    @Override
    protected JSONObject doInBackground(Map<String, String>... params) {
        // Only a third map selects another base; with two maps the ORION base is used.
        String base = params.length > 2 ? params[2].get("api_url") : Constants.LIMA_ORION_API;
        try {
            StringBuilder body = new StringBuilder();
            // For example, {"q":"a b","n":null} gives "q=a+b&n=", so null values are sent as empty
            // strings.
            for (Map.Entry<String, String> field : params[1].entrySet()) {
                if (body.length() > 0) body.append('&');
                body.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                        .append(field.getValue() == null ? "" : URLEncoder.encode(field.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(base + params[0].get("url")).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Codes of 400 and up read the error stream, so a JSON error body from the server is
            // still parsed and returned.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            try {
                return new JSONObject(IOUtils.toString(in, "UTF-8"));
            } finally {
                in.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            MyApplication.LOG_DEBUG(this, "ApiCall failed: " + e);
            try {
                return new JSONObject().put("response", new JSONObject())
                        .put("errors", new JSONObject().put("api_call", e.toString()));
            } catch (Exception impossible) {
                return null;
            }
        }
    }
}
