package bg.api.lima;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import bg.api.lima.classes.FontsOverride;
import bg.api.lima.classes.Singleton;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

/**
 * Application class.<br />
 * <br />
 * Sets the default fonts and language and provides the analytics tracker.
 * 
 */
public final class MyApplication extends Application {
	/** Variable that dictates whether or not this application should run in debug mode */
	public static final boolean DEBUG_MODE = false;

	/**
	 * Debug logging hook (string messages). Empty, to save CPU and RAM cycles on production mode.
	 *
     * @param message message to be logged in debug mode
     */
    public static final void LOG_DEBUG(Object caller, String message) {
	}

	/**
	 * Debug logging hook (string messages). Empty, to save CPU and RAM cycles on production mode.
	 *
	 * @param message message to be logged in debug mode
	 */
	public static final void LOG_DEBUG(Class<?> fromClass, String message) {
	}

    /**
     * Debug logging hook (format String). Empty, to save CPU and RAM cycles on production mode.
     *
     * @param format message to be logged in debug mode in format
     * @param args      String.format specific arguments
	 */
	public static final void LOG_DEBUG(Object caller, String format, Object... args) {
	}

	/**
	 * Debug logging hook (format String). Empty, to save CPU and RAM cycles on production mode.
	 *
	 * @param format message to be logged in debug mode in format
	 * @param args      String.format specific arguments
	 */
	public static final void LOG_DEBUG(Class<?> fromClass, String format, Object... args) {
	}

    private Locale locale = null;

	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	private Tracker mTracker;

	/**
	 * Synchronized so concurrent first calls create only one tracker; every later call returns the
	 * cached instance.
	 */
	public synchronized Tracker getDefaultTracker() {
		if (mTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			mTracker = analytics.newTracker(PROPERTY_ID);
		}
		return mTracker;
	}

	@Override
	public void onCreate() {
		super.onCreate();

        //Default Helvetica Font as type face of all elements
        FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/HelveticaNeue.otf");
        // The same font file is passed for every family name, including monospace and serif.
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/HelveticaNeue.otf");
        FontsOverride.setDefaultFont(this, "SERIF", "fonts/HelveticaNeue.otf");
        FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/HelveticaNeue.otf");

        // Initialize basic locale settings
        updateLanguage(this);
    }

    public static void updateLanguage(Context ctx) {
        String lang = ctx.getSharedPreferences("LIMA_PREFS", MODE_PRIVATE).getString("language",
                "");
        // A missing or empty saved language falls back to "bg", not to the device locale.
        if (TextUtils.isEmpty(lang)) {
            lang = "bg";
        }
        // The resolved code is stored in the singleton before the configuration is applied, so
        // code reading it sees the language actually in use.
        Singleton.getInstance().setUserLanguage(lang);
        updateLanguage(ctx, lang);
    }

    public static void updateLanguage(Context ctx, String lang) {
        Configuration cfg = new Configuration();
        // A null or empty code keeps the device default locale.
        if (!TextUtils.isEmpty(lang))
            cfg.locale = new Locale(lang);
        else {
            cfg.locale = Locale.getDefault();
        }

        // Only the resources of the given context change, which is why an activity such as
        // AccidentActivity calls this again for itself.
        ctx.getResources().updateConfiguration(cfg, null);
    }
}
