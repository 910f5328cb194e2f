/*
 * Checks that initializeParse, given an application id and client key, leaves the current Parse
 * installation with the expected "version" value.
 */
package print.io;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.parse.ParseInstallation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParseInstallationTest {

	@Test
	public void initializeParsePutsTheAppVersionOnTheInstallation() {
		PIO.setParseApplicationId("test-app");
		PIO.setParseClientKey("test-key");
		Application application = RuntimeEnvironment.getApplication();
		PIO.initializeParse(application);
		assertEquals(116, ParseInstallation.getCurrentInstallation().getInt("version"));
	}
}
