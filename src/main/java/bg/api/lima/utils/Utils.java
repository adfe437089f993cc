package bg.api.lima.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.http.HttpResponseCache;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import bg.api.lima.R;
import bg.api.lima.classes.Singleton;
import bg.api.lima.classes.Ticket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: network state, toasts, JSON parsing, images, screen metrics and small animations.
 */
public class Utils {

    private static final int TWO_MINUTES = 1000 * 60 * 2;
    /** Longest side in px of a photo after scaleBitmap. */
    private static final int MAX_IMAGE_SIZE = 800;
    /** The ticketpin drawable (32x32 dp) is a round head centred 16 dp from its top and left: photo radius 12 dp, offset 4 dp. */
    private static final int PIN_PHOTO_RADIUS_DP = 12, PIN_PHOTO_OFFSET_DP = 4;
    private static final int FIRST_VEHICLE_YEAR = 1950;

    /** True when any network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** True when the connected network is Wi-Fi. */
    public static boolean isWifiAvailable(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Tells the user that this action needs a network connection. */
    public static void toastNetworkRequired(Context context) {
        Toast.makeText(context, R.string.network_required, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the messages of a reply's errors object (code to message) in one toast, on the main
     * looper, so worker threads may call it too. Nothing happens for an empty object.
     */
    public static void toastJSONErrors(Context context, JSONObject errors) throws JSONException {
        if (errors == null || errors.length() == 0) return;
        final StringBuilder text = new StringBuilder();
        Iterator<String> keys = errors.keys();
        while (keys.hasNext()) {
            if (text.length() > 0) text.append('\n');
            text.append(errors.getString(keys.next()));
        }
        final Context appContext = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text.toString(), Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Rows of an object keyed by integer strings, ordered by the numeric key. */
    public static SortedMap<Integer, JSONObject> listFromJsonSorted(JSONObject json) throws JSONException {
        SortedMap<Integer, JSONObject> rows = new TreeMap<Integer, JSONObject>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            rows.put(Integer.parseInt(key), json.getJSONObject(key));
        }
        return rows;
    }

    /**
     * Builds a ticket. Keys: id, point_lat, point_lng, title, description, summary, timestamp, rating_positive, rating_negative, notification_level, status, confirmed_status, is_own, danger_level, notification_title, notification_radius, category (int or null); optional: comments {key: {timestamp, comment, name, department_position, department_name, is_own_comment, unique_user_id, user_color}}, photos [url], photos_timestamp, activity_log [{timestamp, is_internal, title, message}], restriction_road_signs [{url}].
     */
    public static Ticket parseTicketJSON(JSONObject json) throws JSONException {
        Ticket ticket = new Ticket(json.getInt("id"), json.getDouble("point_lat"), json.getDouble("point_lng"),
                json.getString("title"), json.getString("description"), json.getString("summary"),
                json.getInt("timestamp"), json.getInt("rating_positive"), json.getInt("rating_negative"),
                json.getInt("notification_level"), json.getInt("status"), json.getInt("confirmed_status"),
                json.getBoolean("is_own"), json.getInt("danger_level"), json.getString("notification_title"),
                json.getInt("notification_radius"), json.isNull("category") ? null : json.getInt("category"));

        // Comments get the colour sent by the server, else one palette colour per author.
        HashMap<String, Integer> userColors = Singleton.getInstance().getUserColors();
        if (userColors == null) {
            userColors = new HashMap<String, Integer>();
            Singleton.getInstance().setUserColors(userColors);
        }
        ContrastingColorPalette palette = new ContrastingColorPalette();
        ArrayList<Ticket.TicketComment> comments = new ArrayList<Ticket.TicketComment>();
        JSONObject commentsJSON = json.optJSONObject("comments");
        if (commentsJSON == null) commentsJSON = new JSONObject();
        Iterator<String> keys = commentsJSON.keys();
        while (keys.hasNext()) {
            JSONObject c = commentsJSON.optJSONObject(keys.next());
            if (c == null) continue;
            String userId = c.getString("unique_user_id");
            if (!TextUtils.isEmpty(c.getString("user_color"))) {
                userColors.put(userId, Color.parseColor(c.getString("user_color")));
            } else if (!userColors.containsKey(userId)) {
                userColors.put(userId, palette.getNextColor());
            }
            String department = TextUtils.isEmpty(c.getString("department_position")) ? null
                    : c.getString("department_position") + " / " + c.getString("department_name");
            comments.add(new Ticket.TicketComment(c.getInt("timestamp"), c.getString("comment"), c.getString("name"),
                    department, c.getBoolean("is_own_comment"), userColors.get(userId)));
        }
        Collections.sort(comments, new Comparator<Ticket.TicketComment>() {
            @Override
            public int compare(Ticket.TicketComment a, Ticket.TicketComment b) {
                return a.getTimestamp() - b.getTimestamp();
            }
        });
        ticket.setTicketComments(comments);

        ArrayList<String> photos = new ArrayList<String>();
        JSONArray photosJSON = json.optJSONArray("photos");
        for (int i = 0; photosJSON != null && i < photosJSON.length(); i++) {
            photos.add(photosJSON.getString(i));
        }
        ticket.setTicketPhotos(new Ticket.TicketPhotos(photos, json.optInt("photos_timestamp")));

        ArrayList<Ticket.TicketActivity> activityLog = new ArrayList<Ticket.TicketActivity>();
        JSONArray activityJSON = json.optJSONArray("activity_log");
        for (int i = 0; activityJSON != null && i < activityJSON.length(); i++) {
            JSONObject a = activityJSON.getJSONObject(i);
            activityLog.add(new Ticket.TicketActivity(a.getInt("timestamp"), a.getBoolean("is_internal"),
                    a.getString("title"), a.getString("message")));
        }
        Collections.sort(activityLog);
        ticket.setTicketActivityLog(activityLog);

        ArrayList<Ticket.TicketRestrictionRoadSigns> signs = new ArrayList<Ticket.TicketRestrictionRoadSigns>();
        JSONArray signsJSON = json.optJSONArray("restriction_road_signs");
        for (int i = 0; signsJSON != null && i < signsJSON.length(); i++) {
            signs.add(new Ticket.TicketRestrictionRoadSigns(signsJSON.getJSONObject(i).getString("url")));
        }
        ticket.setTicketRestrictionRoadSigns(signs);
        return ticket;
    }

    /** JPEG of the image, Base64 without line breaks, for the photo and avatar form fields. */
    public static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /** Shrinks the image so its longer side is at most MAX_IMAGE_SIZE px. */
    public static Bitmap scaleBitmap(Bitmap image) {
        float scale = (float) MAX_IMAGE_SIZE / Math.max(image.getWidth(), image.getHeight());
        if (scale >= 1f) return image;
        return Bitmap.createScaledBitmap(image, Math.round(image.getWidth() * scale), Math.round(image.getHeight() * scale), true);
    }

    /** A new timestamped JPEG file in Pictures/Lima for the camera, or null if the folder cannot be made. */
    public static File getOutputMediaFile() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Lima");
        if (!dir.exists() && !dir.mkdirs()) return null;
        return new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
    }

    /** Installs a 10 MiB HttpURLConnection response cache in cacheDir/http. */
    public static void enableCache(HttpResponseCache cache, File cacheDir) {
        try {
            HttpResponseCache.install(new File(cacheDir, "http"), 10 * 1024 * 1024);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Whether a new fix beats the current best one: newer by two minutes, more accurate, or newer
     * and not much less accurate from the same provider. Ages come from the elapsed-realtime clock
     * when asked.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation, boolean useElapsedRealtimeNanos) {
        if (currentBestLocation == null) return true;
        long timeDelta = useElapsedRealtimeNanos
                ? (location.getElapsedRealtimeNanos() - currentBestLocation.getElapsedRealtimeNanos()) / 1000000L
                : location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) return true;
        if (timeDelta < -TWO_MINUTES) return false;
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        if (accuracyDelta < 0) return true;
        if (timeDelta > 0 && accuracyDelta == 0) return true;
        return timeDelta > 0 && accuracyDelta <= 200 && TextUtils.equals(location.getProvider(), currentBestLocation.getProvider());
    }

    /** True when the display is larger than the usable area, i.e. on-screen navigation keys take room. */
    public static boolean hasSoftKeys(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics(), usable = new DisplayMetrics();
        display.getRealMetrics(real);
        display.getMetrics(usable);
        return real.widthPixels > usable.widthPixels || real.heightPixels > usable.heightPixels;
    }

    /** HTML of the whole text in the given colour. */
    public static String highlightText(CharSequence text, String color) {
        return "<font color=\"" + color + "\">" + TextUtils.htmlEncode(text.toString()) + "</font>";
    }

    /**
     * Stores the screen figures in Singleton: size in px and dp, density, density bucket and the
     * theme's action bar height. The px height is what is left below the status and action bars.
     */
    public static void setDisplayMetrics(WindowManager windowManager, Window window, Resources.Theme theme, Resources res) {
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        Singleton s = Singleton.getInstance();
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (theme.resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
        }
        Rect frame = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);
        s.setActionBarHeight(actionBarHeight);
        s.setScreenWidth(dm.widthPixels);
        s.setScreenHeight(dm.heightPixels - frame.top - actionBarHeight);
        s.setScreenDpWidth(dm.widthPixels / dm.density);
        s.setScreenDpHeight(dm.heightPixels / dm.density);
        s.setScreenDensity(dm.density);
        s.setDisplayType(dm.densityDpi);
    }

    /** Radius in px of the round photo drawn into the ticket pin. */
    public static float getTicketPinRadius() {
        return PIN_PHOTO_RADIUS_DP * Singleton.getInstance().getDensity();
    }

    /** Distance in px from the pin's top to the photo circle. */
    public static int getTicketPinTopBottomOffset() {
        return Math.round(PIN_PHOTO_OFFSET_DP * Singleton.getInstance().getDensity());
    }

    /** Distance in px from the pin's left side to the photo circle. */
    public static int getTicketPinLeftRightOffset() {
        return Math.round(PIN_PHOTO_OFFSET_DP * Singleton.getInstance().getDensity());
    }

    /** Years from this one back to FIRST_VEHICLE_YEAR, newest first. */
    public static ArrayList<String> getYearsStringArray() {
        ArrayList<String> years = new ArrayList<String>();
        for (int y = Calendar.getInstance().get(Calendar.YEAR); y >= FIRST_VEHICLE_YEAR; y--) {
            years.add("" + y);
        }
        return years;
    }

    /** Shows the view, fading it in while it slides up from a quarter of its height below. */
    public static void animateShowSlideUp(View view) {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        view.setTranslationY(view.getHeight() / 4f);
        view.animate().alpha(1f).translationY(0f);
    }

    /** Fades the view out while it slides down, then hides it (GONE). */
    public static void animateFadeSlideDown(final View view) {
        view.animate().alpha(0f).translationY(view.getHeight() / 4f).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }
}
