package print.io;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;
import unnamed.PhotobucketHelper;
import unnamed.PicasaHelper;

/**
 * Shared by the tests: one in-process API server replacement, a host app's setup of PIO, and
 * helpers to follow started activities while background requests run.
 */
public final class TestSupport {

	private static ApiServer server;

	private TestSupport() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * One server is shared by all tests and started on first use. Port 0 takes any free port, and
	 * synchronized keeps two callers from starting two servers.
	 */
	public static synchronized ApiServer server() {
		if (server == null) {
			try {
				server = ApiServer.start(0);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/**
	 * Sets PIO up as a host app does before PIO.start (not live, a recipe id, the API on the server
	 * replacement, side menu on) and points every outside service at the server replacement. Static
	 * state left by an earlier test in this class loader is cleared.
	 */
	public static void setUpHost() {
		String base = server().getBaseUrl();
		PIO.setLiveApplication(false);
		PIO.setRecipeID("test-recipe");
		PIO.setApiUrl(server().getApiUrl());
		PIO.setCountryCode(null);
		PIO.setCurrencyCode(null);
		PIO.setProductSkuFromApp(null);
		PIO.setProductIdFromApp(-1);
		PIO.setSideMenuEnabled(true);
		PIO.setDefaultSideMenuButtonsTop();
		PIO.setDefaultSideMenuInfoButtons();
		RestClient.PLACES_URL = base + "/places";
		Instagram.BASE_URL = base + "/instagram";
		Flickr.BASE_URL = base + "/flickr";
		Dropbox.BASE_URL = base + "/dropbox";
		PicasaHelper.BASE_URL = base + "/picasa";
		PhotobucketHelper.BASE_URL = base + "/photobucket";
		ActivityImageUpload.FACEBOOK_BASE_URL = base + "/facebook";
		// Cached lists are cleared so each test loads them from the server again.
		ActivitySideMenu.allProducts = null;
		ActivitySideMenu.searchResultProducts = null;
		ActivitySideMenu.productCategories = null;
		ActivitySideMenu.countries = null;
		ActivitySideMenu.currencies = null;
		ActivitySideMenu.lastOrderPrice = null;
		// These fields are private, so they are set through reflection.
		setStatic(ActivitySideMenu.class, "productSyncThread", null);
		setStatic(PIO.class, "shoppingCart", null);
	}

	public static void setStatic(Class<?> type, String name, Object value) {
		try {
			Field field = type.getDeclaredField(name);
			field.setAccessible(true);
			// A null target works only for a static field; an instance field would throw
			// NullPointerException here.
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Saves a country and currency as the country screen does, so screens start past it. */
	public static void chooseCountry(String countryJson, String currencyJson) {
		// commit writes synchronously, so the next screen to start reads these values.
		context().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit()
			.putString("country", countryJson).putString("currency", currencyJson).commit();
	}

	/** Runs the main looper until the condition holds, letting background requests finish. */
	public static void waitFor(String what, BooleanSupplier condition) {
		// The test fails after 15 seconds without the condition becoming true.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Runs the main-thread tasks that background requests have posted, before the
			// condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// Gives background threads time to make progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Starts an activity as Android would, through its whole start-up. */
	public static <T extends Activity> T launch(Class<T> type, Intent intent) {
		// setup takes the activity through create, start, resume and visible.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The next activity the given one started, waiting for it, checked against the expected class. */
	public static Intent nextStarted(Activity from, Class<? extends Activity> expected) {
		// An array because the lambda can only capture effectively final locals.
		final Intent[] found = new Intent[1];
		waitFor(expected.getSimpleName() + " to start", () -> {
			// Each call takes the next intent off the queue, so one start is never reported twice.
			found[0] = shadowOf(from).getNextStartedActivity();
			return found[0] != null;
		});
		assertNotNull(found[0].getComponent());
		if (!found[0].getComponent().getClassName().equals(expected.getName())) {
			fail("started " + found[0].getComponent().getClassName() + ", expected " + expected.getName());
		}
		return found[0];
	}

	/** Follows the next started activity of the given class and starts it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		return launch(expected, nextStarted(from, expected));
	}
}
