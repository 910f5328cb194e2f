package print.io.social;

import android.app.Activity;
import android.content.Context;

import print.io.PIO;
import unnamed.DropboxClient;
import unnamed.LoginCallback;
import unnamed.OAuthToken;
import unnamed.SignIn;

/**
 * Dropbox sign-in. The access token is kept in the app preferences; none means logged out.
 */
public class Dropbox {

	/** Host of the Dropbox service; tests point it at the server replacement. */
	public static String BASE_URL = "https://api.dropbox.com";

	/**
	 * Key under which the token is stored; login, getAccessToken and logout must all use this same
	 * key. It differs from the other services' keys.
	 */
	private static final String PREF_ACCESS_TOKEN = "dropbox_access_token";

	/**
	 * @return the access token, or null when logged out
	 */
	public static String getAccessToken(Context context) {
		return SignIn.getToken(context, PREF_ACCESS_TOKEN);
	}

	/**
	 * Signs in with PIO's Dropbox consumer key; the callback runs on the UI thread.
	 */
	public static void login(Activity activity, LoginCallback callback) {
		// BASE_URL is read when login is called, so a test host set beforehand applies.
		SignIn.login(activity, BASE_URL, PIO.getDropboxConsumerKey(), PREF_ACCESS_TOKEN, callback);
	}

	public static void logout(Context context) {
		SignIn.clearToken(context, PREF_ACCESS_TOKEN);
	}

	/**
	 * Gives the stored token to the callback, on the calling thread. When logged out the token
	 * holds null, so a download with it is refused rather than asked for again.
	 */
	public static void requestToken(Activity activity, OAuthToken.Callback callback) {
		// The token is read at each call, not kept here, so a logout or new login shows in the
		// next request.
		callback.onTokenReady(new OAuthToken(getAccessToken(activity)));
	}

	/**
	 * Gives a client holding the stored token to the callback, like {@link #requestToken}.
	 */
	public static void requestClient(Activity activity, DropboxClient.ClientCallback callback) {
		// When logged out the client is still created, holding a null token.
		callback.onClientReady(new DropboxClient(getAccessToken(activity)));
	}
}
