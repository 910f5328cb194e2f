package unnamed;

import android.app.Activity;
import android.content.Context;

import print.io.PIO;

/**
 * Photobucket sign-in. The access token is kept in the app preferences; none means logged out.
 */
public class PhotobucketHelper {

    /** Host of the Photobucket service; tests point it at the server replacement. */
    public static String BASE_URL = "https://api.photobucket.com";

    /**
     * Preference key of this source's token; each source has its own key, so each signs in and out
     * on its own.
     */
    private static final String PREF_ACCESS_TOKEN = "photobucket_access_token";

    /**
     * @return the access token, or null when logged out
     */
    public static String getAccessToken(Context context) {
        return SignIn.getToken(context, PREF_ACCESS_TOKEN);
    }

    /**
     * Signs in with PIO's Photobucket client id.
     */
    public static void login(Activity activity, final PhotobucketCallbacks.LoginListener listener) {
        // Forwards SignIn's result to the Photobucket listener unchanged.
        SignIn.login(activity, BASE_URL, PIO.getPhotobucketClientId(), PREF_ACCESS_TOKEN, new LoginCallback() {

            @Override
            public void onLoginResult(boolean success, String error) {
                listener.onLoginResult(success, error);
            }
        });
    }

    /**
     * Removes only the Photobucket token; other sources stay signed in.
     */
    public static void logout(Context context) {
        SignIn.clearToken(context, PREF_ACCESS_TOKEN);
    }
}
