package bg.api.lima;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import bg.api.lima.classes.Singleton;
import bg.api.lima.fragments.AccidentDetectionMonitoringFragment;
import bg.api.lima.services.UpdateContent;

/**
 * Broadcast receiver for listening to connectivity changes. <br />
 * <br />
 * If network connection is available and this is the first time getting connection, or the
 * connection is Wi-Fi, then force update the static content. <br />
 * <br />
 * Otherwise, when connected or on the update alarm, update the static content only if the update
 * interval has expired.
 * 
 */
public class ConnectivityUpdateReceiver extends BroadcastReceiver {
	/** Whether no connection status was known before this change (first connection) */
	private static boolean firstConnection = false;

	/** Time interval that needs to expire between requesting an update */
	private static final long UPDATE_INTERVAL = 1000 * 60 * 30; // 30 minutes

	/**
	 * The content refresh itself runs in the UpdateContent service started from here, not in this
	 * receiver.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// The two action checks are independent, so an intent matching neither does nothing.
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			// Get the connectivity manager
			ConnectivityManager connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			// Get active network information
			NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

			// First connection if the singleton has no connection status yet
			firstConnection = Singleton.getInstance().getConnectionStatus() == null;

			// Network is available if it is connected or connecting
			boolean networkAvailable = activeNetInfo != null
					&& activeNetInfo.isConnectedOrConnecting();

			// Set the default (global) network status accordingly
			Singleton.getInstance().setConnectionStatus(networkAvailable);

			// We set the network status for it to be available globally within the application
			AccidentDetectionMonitoringFragment.IS_NETWORK_AVAILABLE = networkAvailable;

			// Handle connectivity changes
			if (networkAvailable) {
				// This is the first time we're getting connection or we're on Wi-Fi
				if (firstConnection || activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
					// Force update content
					this.forceUpdateContent(context);
				} else {
					// This is not our first connection, check whether it's necessary to update
					// content
					this.checkUpdateContentNecessary(context);
				}
			}
		}

		// This is part of our periodic update alarm
		if (intent.getAction().equals("bg.api.lima.UPDATE_ALARM")) {
			// The alarm path never forces an update; it refreshes only once the interval has
			// passed since the last update.
			this.checkUpdateContentNecessary(context);
		}
	}

    /**
     * Checks if it is necessary to update content
     *
     * @param context context information
     */
    private void checkUpdateContentNecessary(Context context) {
        // The stored value must be a System.nanoTime reading for the subtraction below to mean
        // elapsed time; nanoTime is monotonic and ignores wall-clock changes.
        long previousUpdate = Singleton.getInstance().getLastContentUpdateNanoseconds();
        long currentTime = System.nanoTime();

        // Transform the result in nanoseconds to milliseconds
        long result = ((currentTime - previousUpdate) / 1000000);
        // With 1,800,000,000,000 ns elapsed the difference is 1,800,000 ms, exactly 30 minutes,
        // which already triggers an update because the test is >=.
        if (result >= UPDATE_INTERVAL) {
            // Initialize intent
            Intent updateContentIntent = new Intent(context, UpdateContent.class);
            // Start the service
            context.startService(updateContentIntent);
        }
    }

    /**
     * Forces an update of the static content.
	 * <p />
	 * This should be called when we're getting network connection for the first time.
	 * 
	 * @param context
	 *            context information
	 */
	private void forceUpdateContent(Context context) {
		// Initialize intent
		Intent updateContentIntent = new Intent(context, UpdateContent.class);
		// Start the service
		context.startService(updateContentIntent);
	}
}
