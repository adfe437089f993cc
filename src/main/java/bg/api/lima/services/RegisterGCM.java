/*
 * Registers the device with Google Cloud Messaging once and reports the token to the Lima Orion
 * API. onHandleIntent reads the email and user token from the intent. It skips everything when
 * LIMA_PREFS already holds a registration id; otherwise it runs registration, the local store and
 * the server call, in that order, on the service's worker thread. The regId and auth_token fields
 * carry values from one step to the next within a single intent. The id is written to preferences
 * before the server replies, so a failed reply has to remove it again.
 */
package bg.api.lima.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import bg.api.lima.tasks.ApiCall;
import bg.api.lima.utils.Constants;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterGCM extends IntentService {

    private GoogleCloudMessaging gcmObj;
    private Context context;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String EMAIL_ID = "eMailId", REG_ID = "regId";
    private String regId = "";
    private static final String ADD_NOTIFICATION_TOKEN_PATH_API = "/up/users/add-notification-token/";
    private String auth_token;
    private RequestParams params = new RequestParams();

    public RegisterGCM() {
        super("RegisterGCM");
        // The service is its own Context; it is used for the GCM instance and for the telephony
        // service.
        context = this;
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String email = extras.getString("email");
        auth_token = extras.getString("user_token");

        // Get SharedPreferences reference.
        SharedPreferences sharedPreferences = getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
        // An empty string means not registered, and it is also the default a missing key returns.
        String registrationId = sharedPreferences.getString(REG_ID, "");

        if (!TextUtils.isEmpty(registrationId)) {
            // User already registered. Good to go
            this.stopSelf();
        } else {
            // Failures are only logged. If register() throws, nothing is stored and the next
            // intent retries. A server call that fails drops the saved id, so it is retried too.
            try {
                registerInBackground(email);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void registerInBackground(final String emailID) throws ExecutionException, InterruptedException, IOException, JSONException {
        // The GCM instance is created lazily and kept for later intents handled by this service
        // object.
        if (gcmObj == null) gcmObj = GoogleCloudMessaging.getInstance(context);

        // Register with GCM under the project's sender ID
        regId = gcmObj.register("YOUR_GCM_SENDER_ID");

        // register sets the regId field just above, and storeRegIdInServer later reads that field
        // rather than this parameter.
        storeRegIdInSharedPref(regId, emailID);
    }

    // Store RegId and Email entered by the user in Shared Preferences
    private void storeRegIdInSharedPref(String regId, String emailID) throws InterruptedException, ExecutionException, JSONException {
        SharedPreferences sharedPreferences = getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(REG_ID, regId);
        editor.putString(EMAIL_ID, emailID);
        // commit writes synchronously, so the id and email are on disk before the server call
        // starts.
        editor.commit();

        // sent token to Lima API
        storeRegIdInServer();
    }

    // Store the GCM registration_id in Lima API server
    private void storeRegIdInServer() throws ExecutionException, InterruptedException, JSONException {
        Map<String, String> api_url = new HashMap<String, String>();
        api_url.put("api_url", Constants.LIMA_ORION_API);

        Map<String, String> url = new HashMap<String, String>();
        url.put("url", ADD_NOTIFICATION_TOKEN_PATH_API);

        Map<String, String> data = new HashMap<String, String>();
        // token, service, user_token and imei make up the form data; user_token comes from the
        // current intent's extras.
        data.put("token", regId);
        data.put("service", "android");
        data.put("user_token", auth_token);
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The device id from TelephonyManager is sent as imei alongside the token.
        String userIMEI = telephonyManager.getDeviceId();
        data.put("imei", userIMEI);

        // get() blocks this worker thread until ApiCall finishes.
        JSONObject object = new ApiCall().execute(url, data, api_url).get();
        // A null result or any entry in errors removes only REG_ID, and the stored email stays, so
        // the next intent registers again.
        if (object == null || object.getJSONObject("errors").length() > 0) {
            getSharedPreferences("LIMA_PREFS", Context.MODE_PRIVATE).edit().remove(REG_ID).commit();
        }
    }

}
