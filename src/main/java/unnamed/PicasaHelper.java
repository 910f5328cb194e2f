package unnamed;

import android.app.Activity;
import android.content.Context;

/**
 * Picasa sign-in. The access token is kept in the app preferences; none means logged out.
 */
public class PicasaHelper {

    /** Host of the Picasa service; tests point it at the server replacement. */
    public static String BASE_URL = "https://picasaweb.google.com";

    /**
     * Own key, so Picasa's sign-in is independent of the other photo sources.
     */
    private static final String PREF_ACCESS_TOKEN = "picasa_access_token";

    /**
     * @return the access token, or null when logged out
     */
    public static String getAccessToken(Context context) {
        return SignIn.getToken(context, PREF_ACCESS_TOKEN);
    }

    /**
     * Signs in with the app's package name as client id; the callback runs on the UI thread.
     */
    public static void login(Activity activity, LoginCallback callback) {
        // The package name serves as the client id.
        SignIn.login(activity, BASE_URL, activity.getPackageName(), PREF_ACCESS_TOKEN, callback);
    }

    /**
     * Removes only the Picasa token; other sources stay signed in.
     */
    public static void logout(Context context) {
        SignIn.clearToken(context, PREF_ACCESS_TOKEN);
    }
}
