package unnamed;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import print.io.R;

/**
 * Logging to android.util.Log and the toast that tells the user the server could not be reached.
 */
public class ConnectionErrorHandler {

    /**
     * Tag of the one-argument log methods; the two-argument ones use the caller's tag.
     */
    private static final String TAG = "PIO";

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static void logError(String message) {
        Log.e(TAG, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void logWarning(String tag, String message) {
        Log.w(tag, message);
    }

    /**
     * Called when a request could not reach the server. May be called off the UI thread.
     */
    public static void showConnectionError(final Activity activity) {
        // Toasts must be shown on the UI thread. activity must not be null.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // handle and showError are the names other screens use for the same case.
    public static void handle(Activity activity) {
        showConnectionError(activity);
    }

    public static void showError(Activity activity) {
        showConnectionError(activity);
    }
}
