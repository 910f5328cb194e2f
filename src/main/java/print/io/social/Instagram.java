package print.io.social;

import android.app.Activity;
import android.content.Context;

import print.io.PIO;
import unnamed.LoginCallback;
import unnamed.SignIn;

/**
 * Instagram sign-in. The access token is kept in the app preferences; none means logged out.
 */
public class Instagram {

	/** Host of the Instagram service; tests point it at the server replacement. */
	public static String BASE_URL = "https://api.instagram.com";

	/**
	 * Key under which the token is stored; login, getAccessToken and logout must all use this same
	 * key.
	 */
	private static final String PREF_ACCESS_TOKEN = "instagram_access_token";

	/**
	 * @return the access token, or null when logged out
	 */
	public static String getAccessToken(Context context) {
		return SignIn.getToken(context, PREF_ACCESS_TOKEN);
	}

	/**
	 * Signs in with PIO's Instagram client id; the callback runs on the UI thread.
	 */
	public static void login(Activity activity, LoginCallback callback) {
		// The client id goes in the argument where the other services pass a consumer key.
		SignIn.login(activity, BASE_URL, PIO.getInstagramClientId(), PREF_ACCESS_TOKEN, callback);
	}

	public static void logout(Context context) {
		SignIn.clearToken(context, PREF_ACCESS_TOKEN);
	}
}
