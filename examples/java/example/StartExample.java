package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apiserver.ApiServer;
import print.io.PIO;
import print.io.PIO.PhotoSource;
import print.io.R;
import print.io.beans.Country;

/**
 * The start: a short host app under Robolectric. It starts the API server replacement, sets the SDK
 * up as a host app would, calls PIO.start, follows each started activity as Android would, and
 * prints what the first screen shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		// Only this server's URL is handed to the SDK below, so every request in this run goes to
		// it.
		ApiServer server = ApiServer.start(0);

		// The host app's part
		PIO.setLiveApplication(false);
		PIO.setRecipeID("example-recipe");
		PIO.setApiUrl(server.getApiUrl());
		PIO.setSideMenuEnabled(true);
		PIO.setDefaultSideMenuButtonsTop();
		PIO.setPhotoSources(Arrays.asList(PhotoSource.PHONE, PhotoSource.INSTAGRAM, PhotoSource.DROPBOX));
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// PIO.start only asks the host to start an activity; under Robolectric nothing runs until
		// the loop below builds it.
		PIO.start(host, null);

		// Android's part: start each activity the last one started, until one stays
		Activity screen = host;
		Intent next;
		// Stops when no activity is started within waitForStart's tries, leaving screen on the
		// last one built.
		while ((next = waitForStart(screen)) != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
			System.out.println("started " + screen.getClass().getSimpleName());
			// A screen that finishes during setup only passed control on to the next one, so keep
			// following. The first that stays is the screen to print.
			if (!screen.isFinishing()) {
				break;
			}
		}

		// The first screen, once the server's answers are in
		View question = screen.findViewById(R.id.layout_dialog);
		// Waits up to 500 idles, each sleeping 20 ms (about 10 s), for the dialog to show. Without
		// that layout there is nothing to wait for.
		for (int i = 0; i < 500 && question != null && question.getVisibility() != View.VISIBLE; i++) {
			idle();
		}
		ListView list = (ListView) screen.findViewById(R.id.listview_choose_country);
		if (list != null) {
			System.out.println("countries:");
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				Country country = (Country) list.getAdapter().getItem(i);
				System.out.println("  " + country.getName() + " (" + country.getCode() + ", " + country.getCurrency().getCode() + ")");
			}
			System.out.println(((TextView) screen.findViewById(R.id.textview_shipping_to)).getText());
		}
		server.stop();
	}

	/**
	 * Polls the activity for a start request, running the main looper between tries. Returns null
	 * after 100 tries, about 2 s of sleeping.
	 */
	private static Intent waitForStart(Activity from) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			Intent intent = shadowOf(from).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			idle();
		}
		return null;
	}

	/**
	 * Runs the queued main-thread work, then sleeps so background threads can post their answers
	 * to it.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(20);
	}
}
