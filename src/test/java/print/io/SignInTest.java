/*
 * Checks signing in and out of each photo source from the featured-products side menu. Each
 * source's button must flip between login and logout, show its success message in the latest
 * dialog, and store or clear its access token. setUp enables every PhotoSource and gives all four
 * client settings one value. tearDown clears them, along with the active Facebook Session, because
 * all of these are static and would carry into other tests. The Facebook Session shown opens at
 * once with the permissions it is asked for, so its test needs no wait.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.facebook.Session;

import print.io.PIO.PhotoSource;
import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;
import unnamed.PhotobucketHelper;
import unnamed.PicasaHelper;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private ActivityFeaturedProducts activity;

	@Before
	public void setUp() {
		TestSupport.setUpHost();
		TestSupport.chooseCountry(CountryTest.US, CountryTest.USD);
		PIO.setPhotoSources(Arrays.asList(PhotoSource.values()));
		setClientIds("client");
	}

	@After
	public void tearDown() {
		PIO.setPhotoSources(null);
		setClientIds(null);
		Session.setActiveSession(null);
	}

	/**
	 * Sets one value for all four client settings. Passing null unsets them, which tearDown and
	 * the missing-id test both rely on.
	 */
	private static void setClientIds(String id) {
		PIO.setInstagramClientId(id);
		PIO.setDropboxConsumerKey(id);
		PIO.setFlickrConsumerKey(id);
		PIO.setPhotobucketClientId(id);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the information message text of the most recent dialog, or null when no dialog has
	 * been shown or the dialog has no such view.
	 */
	private String message() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.dialog_information_message);
		return message == null ? null : message.getText().toString();
	}

	@Test
	public void eachSourceLogsInAndOut() {
		activity = SideMenuTest.home();
		String login = activity.getString(R.string.login);
		// Position i in ids, messages and tokens refers to the same source, so the three arrays
		// must stay in step.
		int[] ids = {177, 179, 180, 181, 182};
		int[] messages = {R.string.success_login_instagram, R.string.success_login_dropbox, R.string.success_login_picasa,
			R.string.success_login_flickr, R.string.success_login_photobucket};
		// Each function reads one source's stored token from a Context. A non-null result means
		// that source is logged in.
		List<Function<Context, String>> tokens = Arrays.asList(Instagram::getAccessToken, Dropbox::getAccessToken,
			PicasaHelper::getAccessToken, Flickr::getAccessToken, PhotobucketHelper::getAccessToken);
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			assertEquals(login, text(id));
			activity.findViewById(id).performClick();
			// Logging in goes through a request to the server, so the test waits until the label
			// reads logout.
			TestSupport.waitFor("logged in to " + id, () -> text(id).equals(activity.getString(R.string.logout)));
			assertEquals(activity.getString(messages[i]), message());
			assertNotNull(tokens.get(i).apply(activity));
			// A second click logs out with no wait. The label must return to login and the token
			// to null at once.
			activity.findViewById(id).performClick();
			assertEquals(login, text(id));
			assertNull(tokens.get(i).apply(activity));
		}
	}

	@Test
	public void aSourceWithoutClientIdShowsTheServersErrorAndStaysLoggedOut() {
		// Clearing the ids after setUp means the sign-in request carries no client id. The
		// server's error text must then appear in the dialog, and the source must stay logged out.
		setClientIds(null);
		activity = SideMenuTest.home();
		activity.findViewById(177).performClick();
		TestSupport.waitFor("the error", () -> "No client id is configured for instagram".equals(message()));
		assertEquals(activity.getString(R.string.login), text(177));
		assertNull(Instagram.getAccessToken(activity));
	}

	@Test
	public void facebookLogsInAndOutThroughItsSession() {
		activity = SideMenuTest.home();
		// The click opens a Session that must ask for user_photos on top of the basic permission.
		activity.findViewById(178).performClick();
		assertEquals(activity.getString(R.string.logout), text(178));
		assertTrue(Session.getActiveSession().getPermissions().contains("user_photos"));
		activity.findViewById(178).performClick();
		assertEquals(activity.getString(R.string.login), text(178));
		// Logging out must leave no active session at all, not just a closed one.
		assertNull(Session.getActiveSession());
	}
}
