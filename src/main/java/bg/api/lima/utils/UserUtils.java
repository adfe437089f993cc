/*
 * Manages the current user's session: it clears the server-side token through ApiCall, hashes the
 * in-memory auth token to MD5 hex, sends the app to the Loading activity when the stored or
 * in-memory credentials are incomplete, and caches a User in the app cache directory using Java
 * serialization. The in-memory user comes from Singleton. saveObject, getObject and deleteObject
 * share state only through the one fixed cache file.
 */
package bg.api.lima.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import bg.api.lima.activities.Loading;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.User;
import bg.api.lima.tasks.ApiCall;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class UserUtils {

	private static final String CLEAR_TOKEN_PATH_API = "/up/users/clear-token";
	private static final String CACHE_FILENAME = "user_object_cache";

	/**
	 * Acts only when the network is up and Singleton holds a user. It posts that user's token to
	 * the clear-token path on the configured API base, then reads the result with get(). JSON,
	 * execution and interruption failures are only printed, so callers get no signal.
	 */
	public static void clearToken(Context context) {
		if (!Utils.isNetworkAvailable(context)) {
			// Nothing to do offline
		}
		else {
	        User user = Singleton.getInstance().getUser();
	        if (user != null) {
	        	// The endpoint path, request data and API base each go in their own map, passed to
	        	// execute as separate arguments.
	        	Map<String, String> api_url = new HashMap<String, String>();
	        	api_url.put("api_url", Constants.LIMA_ORION_API);
	        	
	        	Map<String, String> url = new HashMap<String, String>();
	        	url.put("url", CLEAR_TOKEN_PATH_API);
	        	
	        	Map<String, String> data = new HashMap<String, String>();
	        	data.put("user_token", user.getAuth_token());
	        	ApiCall apiCall = new ApiCall();
	        	apiCall.execute(url, data, api_url);
	
	        	try {
		        	JSONObject resultJSON = apiCall.get();
		            JSONObject response = resultJSON.getJSONObject("response");
		            JSONObject errors = resultJSON.getJSONObject("errors");
		            int size = errors.length();
	        	} catch (JSONException e) {
	        		e.printStackTrace();
	        	} catch (ExecutionException e) {
	        		e.printStackTrace();
	        	} catch (InterruptedException e) {
	        		e.printStackTrace();
	        	}
	        }
		}
	}

	/**
	 * Returns null when there is no user or no token. Otherwise it digests the token and renders
	 * the digest as 32 hex digits.
	 */
	public static String getMD5EncryptedToken() {
        User user = Singleton.getInstance().getUser();

        if (user == null || user.getAuth_token() == null) 
        	return null;

        String encTarget = Singleton.getInstance().getUser().getAuth_token();
	    MessageDigest mdEnc = null;

	    try {
	        mdEnc = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	        System.out.println("Exception while encrypting to md5");
	        e.printStackTrace();
	    }

	    mdEnc.update(encTarget.getBytes(), 0, encTarget.length());
	    // Signum 1 makes the digest read as positive, and toString(16) drops leading zeros. For
	    // example, a digest whose first byte is 0x0A gives 31 characters, so the loop pads one "0"
	    // back to reach 32.
	    String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
	    while (md5.length() < 32) {
	        md5 = "0"+ md5;
	    }
	    return md5;
	}

	/**
	 * Starts Loading when the saved token is empty, or when the in-memory user is missing, has no
	 * token, or has no non-empty email. Otherwise it does nothing. The "" default makes a missing
	 * preference key count as empty.
	 */
	public static void checkUser(Context context) {
    	final SharedPreferences preferences = context.getSharedPreferences("LIMA_PREFS",
    			Context.MODE_PRIVATE);

    	String userToken = preferences.getString("user_token", "");

        User user = Singleton.getInstance().getUser();
        if (userToken == null || TextUtils.isEmpty(userToken) || user == null
            || user.getAuth_token() == null || user.getEmail() == null
            || TextUtils.isEmpty(user.getEmail())) {
          Intent intent = new Intent(context, Loading.class);
          context.startActivity(intent);
        }
	}

	/**
	 * Save User object to a cache file
	 */
	public static boolean saveObject(User obj, Context context) {
		// flag records success. If writing fails, the finally block deletes the partly written
		// file, so getObject cannot read a truncated cache.
		boolean flag = true;
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, CACHE_FILENAME);
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			fos = new FileOutputStream(cacheFile);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(obj);
		} catch (Exception e) {
			flag = false;
			e.printStackTrace();
		} finally {
			try {
				// Closing the object stream before the file stream flushes its buffered bytes into
				// the file.
				if (oos != null)
					oos.close();
				if (fos != null)
					fos.close();
				if (!flag) {
					cacheFile.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * Get the user object from cache
	 */
	public static User getObject(Context context) {
		// Returns null when the file is missing, unreadable or holds something other than a User,
		// because every exception is caught and printed.
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, CACHE_FILENAME);
		FileInputStream fis = null;
		ObjectInputStream is = null;
		User user = null;
		try {
			fis = new FileInputStream(cacheFile);
			is = new ObjectInputStream(fis);
			user = (User) is.readObject();
		} catch (Exception e) {
			e.getMessage();
			e.printStackTrace();
		} finally {
			try {
				if (fis != null)
					fis.close();
				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return user;
	}

	/**
	 * Empty the user object cache file
	 */
	public static void deleteObject(Context context) throws FileNotFoundException {
		// Truncates the cache file to zero length and creates it if absent. A later getObject then
		// fails to read a header and returns null.
		File cacheDir = context.getCacheDir();
		File cacheFile = new File(cacheDir, CACHE_FILENAME);
		PrintWriter writer = new PrintWriter(cacheFile);
		writer.print("");
		writer.close();
	}
}
