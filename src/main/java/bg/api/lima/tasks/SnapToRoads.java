/*
 * Sends a path of points to the Google Roads snapToRoads endpoint with interpolation enabled and
 * returns the snapped coordinates. The path comes in as the first argument, with one trailing '|'
 * removed. An HTTP 403 response returns an empty list, while URL, network and JSON errors are
 * printed and the task returns whatever points were collected before the failure.
 */
package bg.api.lima.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SnapToRoads extends AsyncTask<String, Void, ArrayList<LatLng>> {

    private Context context;
    /**
     * Returned from both return points, so a caught failure yields an empty or partial list rather
     * than null.
     */
    private ArrayList<LatLng> resultListLatLng = new ArrayList<>();

    public SnapToRoads(Context context) {
        this.context = context;
    }

    @Override
    protected ArrayList<LatLng> doInBackground(String... strings) {


        String path = strings[0];


        // Drops a single trailing separator, e.g. "42.1,23.3|42.2,23.4|" becomes
        // "42.1,23.3|42.2,23.4".
        if (path.length() > 0 && path.charAt(path.length() - 1) == '|') {
            path = path.substring(0, path.length() - 1);
        }

        try {

            BufferedReader in = null;
            // The path is appended without URL encoding, so the caller must pass it already in the
            // form the query expects.
            URL url = new URL("https://roads.googleapis.com/v1/snapToRoads?path=" + path + "&key=YOUR_API_KEY&interpolate=true");
            if (url.getProtocol().toLowerCase().equals("https")) {
                HttpsURLConnection https = null;
                try {
                    https = (HttpsURLConnection) url.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (https.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                    // the error body is read but not used; no points are returned
                    InputStream errorStream = https.getErrorStream();
                    in = new BufferedReader(new InputStreamReader(errorStream));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        result.append(line);
                    }
                    return resultListLatLng;
                }
                in = new BufferedReader(new InputStreamReader(https.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    result.append(line);
                }
                // A response without "snappedPoints" throws JSONException, which is caught below
                // and leaves the list empty.
                JSONObject responseObject = new JSONObject(result.toString());
                JSONArray resultArray = responseObject.getJSONArray("snappedPoints");

                for (int i = 0, count = resultArray.length(); i < count; i++) {
                    JSONObject elements = resultArray.getJSONObject(i);
                    JSONObject geometry = elements.getJSONObject("location");

                    // Points with either coordinate exactly zero are dropped.
                    if (geometry.getDouble("latitude") != 0 && geometry.getDouble("longitude") != 0) {
                        LatLng latLng = new LatLng(geometry.getDouble("latitude"), geometry.getDouble("longitude"));
                        resultListLatLng.add(latLng);
                    }


                }


            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultListLatLng;
    }


}
