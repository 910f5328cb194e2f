/*
 * Tests that the host's setup comes back after the process is recreated, and that product ids and
 * coaster types follow whether the backend is live. The first test wipes PIO's static settings,
 * ProductIds and the supported list as a new process would, then launches a screen and checks each
 * value. tearDown restores what the tests change.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import print.io.PIO.SideMenuInfoButton;
import print.io.PublicConstants.ProductIds;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	/**
	 * The original list is kept because the first test sets it to null.
	 */
	private final ArrayList<Integer> supported = Constants.SUPPORTED_PRODUCTS;

	@Before
	public void setUp() {
		PIO.setProductSkuFromApp(null);
		TestSupport.setUpHost();
	}

	@After
	public void tearDown() {
		PIO.setProductSkuFromApp(null);
		PIO.setCoastersType(-1);
		PIO.setPartnerName(null);
		PIO.setLiveApplication(false);
		Constants.SUPPORTED_PRODUCTS = supported;
	}

	@Test
	public void aRecreatedProcessGetsTheHostsSetupBack() throws Exception {
		PIO.setLiveApplication(true);
		PIO.setIdAndSku(ProductIds.COASTERS, "2");
		PIO.setPartnerName("Partner");
		PIO.setCountryCode("GB");
		PIO.setSideMenuInfoButtons(Arrays.asList(SideMenuInfoButton.ABOUT));
		PIO.start(StartTest.host(), null);

		// From here every static the setup filled is reset, as if the process had been recreated.
		PIO.setLiveApplication(false);
		PIO.setProductIdFromApp(-1);
		PIO.setCoastersType(-1);
		PIO.setRecipeID("");
		PIO.setApiUrl(null);
		PIO.setPartnerName(null);
		PIO.setCountryCode(null);
		PIO.setSideMenuInfoButtons(null);
		Constants.SUPPORTED_PRODUCTS = null;
		// Every public ProductIds field is zeroed by reflection.
		for (Field id : ProductIds.class.getFields()) {
			id.setInt(null, 0);
		}
		TestSupport.setStatic(PIO.class, "dataValid", false);

		TestSupport.chooseCountry(StartTest.US, StartTest.USD);
		// Launching a screen is expected to bring back the whole saved setup, including the live
		// flag and ids.
		ActivityAbout about = TestSupport.launch(ActivityAbout.class, null);
		assertEquals("Partner", ((TextView) about.findViewById(R.id.textview_about_partner)).getText().toString());
		assertTrue(PIO.isDataValid());
		assertTrue(PIO.isLiveApplication());
		// In live mode Coasters is 79 and Acrylic Blocks is 47.
		assertEquals(79, ProductIds.COASTERS);
		assertEquals(47, ProductIds.ACRYLIC_BLOCKS);
		assertEquals(79, PIO.getProductIdFromApp());
		assertEquals(2, PIO.getCoastersType());
		assertEquals("test-recipe", PIO.getRecipeID());
		assertEquals(TestSupport.server().getApiUrl(), PIO.getApiUrl());
		assertEquals("GB", PIO.getCountryCode());
		assertEquals(Arrays.asList(SideMenuInfoButton.ABOUT), PIO.getSideMenuInfoButtons());
		assertTrue(Constants.SUPPORTED_PRODUCTS.contains(79));
	}

	@Test
	public void productIdsFollowTheBackend() {
		PIO.setLiveApplication(true);
		assertEquals(79, ProductIds.COASTERS);
		// The live coasters id takes a type from the SKU: "2" gives 2 and "round" gives 4, and no
		// product SKU is kept.
		PIO.setIdAndSku(79, "2");
		assertEquals(2, PIO.getCoastersType());
		PIO.setIdAndSku(79, "round");
		assertEquals(4, PIO.getCoastersType());
		assertNull(PIO.getProductSkuFromApp());
		PIO.setLiveApplication(false);
		// Outside live mode Coasters is 67, and a mug's SKU is kept as given.
		assertEquals(67, ProductIds.COASTERS);
		PIO.setIdAndSku(61, "MUG-11");
		assertEquals("MUG-11", PIO.getProductSkuFromApp());
		PIO.setProductIdFromApp(50);
		// After setting 50, the product id is expected to remain 61.
		assertEquals(61, PIO.getProductIdFromApp());
	}
}
