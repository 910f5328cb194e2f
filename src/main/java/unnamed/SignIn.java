package unnamed;

import android.app.Activity;
import android.content.Context;

import print.io.R;
import print.io.network.RestClient;

/**
 * Sign-in shared by the photo sources: each keeps its access token in the app preferences under its
 * own key, and no token there means logged out.
 */
public final class SignIn {

    private SignIn() {
    }

    /**
     * @return the stored token, or null when logged out
     */
    public static String getToken(Context context, String key) {
        // Null default, so an absent key reads as logged out.
        return DisplayHelper.getPreferences(context).getString(key, null);
    }

    public static void clearToken(Context context, String key) {
        // apply() writes to disk in the background, but later reads already see no token.
        DisplayHelper.getPreferences(context).edit().remove(key).apply();
    }

    /**
     * Asks the service's token endpoint for a token for the client id, stores it under the key and
     * reports on the UI thread.
     */
    public static void login(final Activity activity, String baseUrl, String clientId, final String key,
            final LoginCallback callback) {
        // A missing client id is sent empty: the service refuses it with its own message
        RestClient.getAccessToken(baseUrl, clientId == null ? "" : clientId, new ResponseCallback<String>() {

            @Override
            public void onResponse(boolean success, boolean valid, int errorType, String data) {
                final String error;
                // Only a non-empty token counts as success; it replaces any stored token.
                if (success && valid && data != null && data.length() > 0) {
                    DisplayHelper.getPreferences(activity).edit().putString(key, data).apply();
                    error = null;
                } else if (!success) {
                    // When the server is unreachable, the connection message wins whatever data
                    // holds.
                    error = activity.getString(R.string.internet_connection_error);
                } else if (!valid && data != null && data.length() > 0) {
                    // The service's reason for refusing
                    error = data;
                } else {
                    // Any other failure, including a valid answer with an empty token.
                    error = activity.getString(R.string.error_happened);
                }
                // The response may come on a worker thread; the callback always runs on the UI
                // thread.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        callback.onLoginResult(error == null, error);
                    }
                });
            }
        }).start();
    }
}
