/*
 * Checks PIO.start from a plain host activity: which setups it refuses, and which screen it opens
 * first. start() calls PIO.start and then launches the PIOActivity it started. On a first run with
 * no saved country, that leads to the country screen. Once chooseCountry has saved a country and
 * currency, it leads to featured products, or to the screen picked by setJumpToScreen or
 * setProductIdFromApp. tearDown puts back the static settings these tests change.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Currency and country JSON in the form the preferences hold. theFirstScreenFollowsTheSetup
	 * saves these two through chooseCountry.
	 */
	static final String USD = "{\"CurrencyCode\":\"USD\",\"CurrencyFormat\":\"${1}\"}";
	static final String US = "{\"CountryCode\":\"US\",\"CountryName\":\"United States\"}";

	@Before
	public void setUp() {
		TestSupport.setUpHost();
	}

	@After
	public void tearDown() {
		PIO.setPhotosourcesDisabled(false);
		PIO.setImageUrls(null);
		PIO.setJumpToScreen(-1, 0);
		PIO.setLiveApplication(false);
	}

	static Activity host() {
		// setup() takes the host through create, start and resume, so it can start activities.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** PIO.start from a host, followed to the PIOActivity it opens. */
	static PIOActivity start() throws PIOException {
		Activity host = host();
		PIO.start(host, null);
		return TestSupport.follow(host, PIOActivity.class);
	}

	@Test
	public void startOpensTheCountryScreenOnAFirstRun() throws Exception {
		ActivityCountry country = TestSupport.follow(start(), ActivityCountry.class);
		// The shipping-to question appears only after a background request, hence the wait. The
		// country list must then hold the four countries the server returns.
		TestSupport.waitFor("the shipping-to question", () -> country.findViewById(R.id.layout_dialog).getVisibility() == View.VISIBLE);
		assertTrue(((TextView) country.findViewById(R.id.textview_shipping_to)).getText().toString().contains("United States"));
		assertEquals(4, ((ListView) country.findViewById(R.id.listview_choose_country)).getAdapter().getCount());
	}

	private static void assertRefused(Activity host, String message) {
		// PIO.start must throw a PIOException carrying exactly this message.
		assertEquals(message, assertThrows(PIOException.class, () -> PIO.start(host, null)).getMessage());
	}

	@Test
	public void startRefusesAnUnusableSetup() {
		Activity host = host();
		// Each case fixes the previous problem before setting the next, so every call reaches a
		// new check. The cases are an empty recipe id, a three-letter country code, and disabled
		// photo sources with no image URLs.
		PIO.setRecipeID("");
		assertRefused(host, "Application must set recipe id!");
		PIO.setRecipeID("r");
		PIO.setCountryCode("USA");
		assertRefused(host, "Country code must be 2 letters!");
		PIO.setCountryCode(null);
		PIO.setPhotosourcesDisabled(true);
		PIO.setImageUrls(new String[0]);
		assertRefused(host, "No images, disabled image selection!");
		PIO.setPhotosourcesDisabled(false);
		PublicConstants.ProductIds.ACRYLIC_BLOCKS = 0;
		// This last case fails with a plain RuntimeException, not a PIOException.
		assertEquals("You need to invoke PIO.setLiveApplication(...) before calling start(...) method",
				assertThrows(RuntimeException.class, () -> PIO.start(host, null)).getMessage());
		// None of the refused starts may open an activity or write the PIOState.bin file.
		assertNull(shadowOf(host).getNextStartedActivity());
		assertFalse(host.getFileStreamPath("PIOState.bin").exists());
	}

	@Test
	public void theFirstScreenFollowsTheSetup() throws Exception {
		// Jump screen 1 must open the shopping cart, even before any country is saved.
		PIO.setJumpToScreen(1, 0);
		TestSupport.nextStarted(start(), ActivityShoppingCart.class);
		TestSupport.chooseCountry(US, USD);
		// Back at -1, start must go to featured products and finish PIOActivity afterwards.
		PIO.setJumpToScreen(-1, 0);
		PIOActivity pio = start();
		TestSupport.nextStarted(pio, ActivityFeaturedProducts.class);
		assertTrue(pio.isFinishing());
		// A product id from the app sends start straight to that product. Coasters open the
		// details screen, and throw pillows open their grid screen.
		PIO.setProductIdFromApp(PublicConstants.ProductIds.COASTERS);
		TestSupport.nextStarted(start(), ActivityProductDetails.class);
		PIO.setProductIdFromApp(PublicConstants.ProductIds.THROW_PILLOWS);
		TestSupport.nextStarted(start(), ActivityThrowPillowGrid.class);
	}
}
