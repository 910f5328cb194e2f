/*
 * Robolectric tests that drive product browsing from end to end, from the home screen's featured
 * and category lists through product details to the intents that pass a product, variant and
 * customize page to the next screen. Every test begins with TestSupport's host setup and Germany
 * with euros chosen, so prices are expected in the "{1} €" form. Some tests also read or reset
 * ActivitySideMenu's static product list, categories and sync thread. tearDown clears the two PIO
 * flags that some tests turn on, so the next test does not inherit them.
 */
package print.io;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.productvariants.ProductVariant;
import unnamed.ProductAdapter;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

	/**
	 * The amount takes the place of {1}, which is why prices are asserted as, for example, "27.59
	 * €".
	 */
	static final String EUR = "{\"CurrencyName\":\"Euro\",\"CurrencyCode\":\"EUR\",\"CurrencyFormat\":\"{1} €\"}";
	/**
	 * The country JSON embeds the currency object under "Currency"; setUp passes both to
	 * chooseCountry.
	 */
	static final String DE = "{\"CountryCode\":\"DE\",\"CountryName\":\"Germany\",\"Currency\":" + EUR + "}";

	@Before
	public void setUp() {
		TestSupport.setUpHost();
		TestSupport.chooseCountry(DE, EUR);
	}

	@After
	public void tearDown() {
		// PIO settings are set through static calls and outlive a single test, so they are reset
		// here whether or not the test changed them.
		PIO.setHideComingSoonProducts(false);
		PIO.setLiveApplication(false);
	}

	@Test
	public void browseProductsAndChooseAPhoneCase() {
		// home() returns only after the featured list's adapter holds at least one item, because
		// the list loads in the background.
		ActivityFeaturedProducts home = home();
		ListView products = home.findViewById(R.id.listview_featured_products);
		ListView categories = home.findViewById(R.id.listview_product_categories);
		assertEquals(asList("Stickerbooks", "Minibooks", "Prints", "Phone Cases", "Throw Pillows"), names(products.getAdapter()));
		View menu = home.findViewById(R.id.linearlayout_top_buttons);
		// Switching to "Products" hides the featured list and shows the category list in its
		// place.
		home.onClickProducts(find(menu, "Products"));
		assertEquals(View.GONE, products.getVisibility());
		assertEquals(asList("Photo Books", "Home Decor", "Prints", "Accessories", "All"), names(categories.getAdapter()));
		home.onClickFeaturedProducts(find(menu, "Featured products"));
		assertEquals(View.GONE, categories.getVisibility());
		// Toggling brings the categories back, so position 3 is "Accessories" in the list asserted
		// above; it holds Phone Cases and Mousepads.
		home.onClickToggleFeaturedAllProducts(home.findViewById(R.id.textview_toggle_products));
		categories.performItemClick(null, 3, 0);
		assertEquals(asList("Phone Cases", "Mousepads"), names(products.getAdapter()));

		// Position 0 of the Accessories list is Phone Cases.
		products.performItemClick(null, 0, 0);
		ActivityProductDetails details = TestSupport.follow(home, ActivityProductDetails.class);
		// trim() drops surrounding whitespace so that only the formatted euro price is compared.
		assertEquals("27.59 €", ((TextView) details.findViewById(R.id.textview_product_details_price)).getText().toString().trim());
		View variants = details.findViewById(R.id.layout_product_details_variants);
		// Variant rows fill in asynchronously, so the test waits before it looks up the label.
		TestSupport.waitFor("variants", () -> find(variants, "Galaxy glossy") != null);
		((View) find(variants, "Galaxy glossy").getParent()).performClick();
		// nextStarted reads the intent the details screen started, which lets its extras be
		// checked directly.
		Intent upload = TestSupport.nextStarted(details, ActivityImageUpload.class);
		assertEquals("CASE-GALAXY-GLOSSY", ((ProductVariant) upload.getParcelableExtra("product_variant")).getSku());
	}

	@Test
	public void photoBookProductsGoOnWithTheirPage() {
		// Stickerbooks shows a Next button instead of a list of variants, and the test waits for
		// it to become visible.
		ActivityProductDetails book = details("Stickerbooks");
		TestSupport.waitFor("next", () -> book.findViewById(R.id.textview_product_details_next).getVisibility() == View.VISIBLE);
		book.findViewById(R.id.textview_product_details_next).performClick();
		Intent upload = TestSupport.nextStarted(book, ActivityImageUpload.class);
		// Upload receives product 49, the STICKERBOOK-24 variant and one customize page that is
		// 600 high.
		assertEquals(49, ((Product) upload.getParcelableExtra("product")).getId());
		assertEquals("STICKERBOOK-24", ((ProductVariant) upload.getParcelableExtra("product_variant")).getSku());
		assertEquals(600, page(upload).getProductInfoDesign().getHeight());

		// Prints go through a variant tap instead; the 5x7 variant's single page is expected to be
		// 900 high.
		ActivityProductDetails prints = details("Prints");
		View variants = prints.findViewById(R.id.layout_product_details_variants);
		TestSupport.waitFor("variants", () -> find(variants, "5x7 print") != null);
		((View) find(variants, "5x7 print").getParent()).performClick();
		upload = TestSupport.nextStarted(prints, ActivityImageUpload.class);
		assertEquals("PRINT-5X7", ((ProductVariant) upload.getParcelableExtra("product_variant")).getSku());
		assertEquals(900, page(upload).getProductInfoDesign().getHeight());
	}

	@Test
	public void pillowGridShowsVariantsByTypeAndOpensTheLayouts() {
		// Throw Pillows go from details through Next to a grid screen, not straight to upload.
		ActivityProductDetails details = details("Throw Pillows");
		TestSupport.waitFor("next", () -> details.findViewById(R.id.textview_product_details_next).getVisibility() == View.VISIBLE);
		details.onClickNext(details.findViewById(R.id.textview_product_details_next));
		ActivityThrowPillowGrid grid = TestSupport.follow(details, ActivityThrowPillowGrid.class);
		View content = grid.findViewById(R.id.linearLayoutMainScroll);
		TestSupport.waitFor("pillows", () -> find(content, "Outdoor") != null);
		// The first collected text is skipped. The next eight are the Indoor group with two size
		// and price pairs, then the Outdoor group with one pair.
		assertEquals(asList("Indoor", "40x40 cm", "27.59 €", "50x50 cm", "36.79 €", "Outdoor", "40x40 cm", "32.19 €"),
			texts(content, new ArrayList<String>()).subList(1, 9));

		((View) find(content, "50x50 cm").getParent()).performClick();
		// Tapping the 50x50 row opens the layout chooser with product 94, the PILLOW-INDOOR-20
		// variant and the row's price of 36.79.
		Intent layouts = TestSupport.nextStarted(grid, ActivityChooseGridLayoutTwoScollViews.class);
		assertEquals(94, ((Product) layouts.getParcelableExtra("product")).getId());
		assertEquals("PILLOW-INDOOR-20", ((ProductVariant) layouts.getParcelableExtra("product_variant")).getSku());
		// The delta of 0.001 absorbs floating-point error in the double extra.
		assertEquals(36.79, layouts.getDoubleExtra("selected_canvas_price", 0), 0.001);
	}

	@Test
	public void liveBackendListsSupportedProductsAndComingSoonUnlessHidden() throws Exception {
		// Live mode is switched on before PIO.start, so the backend's live product list is loaded.
		// The host then goes through PIOActivity to the featured screen.
		PIO.setLiveApplication(true);
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		PIO.start(host, null);
		ActivityFeaturedProducts home = TestSupport.follow(TestSupport.follow(host, PIOActivity.class), ActivityFeaturedProducts.class);
		ListView products = home.findViewById(R.id.listview_featured_products);
		TestSupport.waitFor("products", () -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
		home.onClickToggleFeaturedAllProducts(null);
		ListView categories = home.findViewById(R.id.listview_product_categories);
		// The last category position is picked; in the category list asserted earlier, that entry
		// is "All".
		categories.performItemClick(null, categories.getCount() - 1, 0);
		// With coming-soon products shown, Mugs is still listed.
		assertEquals(asList("Stickerbooks", "Minibooks", "Phone Cases", "Canvas Wraps", "Mousepads", "Mugs"), names(products.getAdapter()));

		PIO.setHideComingSoonProducts(true);
		// removeUnavailableProducts changes the list it is given, so a copy keeps the static
		// allProducts intact.
		ArrayList<Product> shown = new ArrayList<Product>(ActivitySideMenu.allProducts);
		home.removeUnavailableProducts(shown);
		// With hiding on, only Mugs is dropped.
		assertEquals(asList("Stickerbooks", "Minibooks", "Phone Cases", "Canvas Wraps", "Mousepads"), names(shown));
	}

	@Test
	public void cachedFeedIsUsedAndReplacedWhenTheServerDiffers() throws Exception {
		ActivityFeaturedProducts home = home();
		// feed holds the products_all value that home() loading left in the preferences, to be
		// compared at the end.
		SharedPreferences prefs = TestSupport.context().getSharedPreferences(Constants.SHARED_PREFERENCES, Context.MODE_PRIVATE);
		String feed = prefs.getString("products_all", "");
		// A one-slot array lets the lambda record the list it receives.
		final ArrayList<?>[] notified = new ArrayList<?>[1];
		home.setProductsListener(p -> notified[0] = p);

		// allProducts is cleared so that loadCountryAndProducts loads again. The server matches
		// the saved feed, so once the sync thread ends the listener is still not called.
		ActivitySideMenu.allProducts = null;
		home.loadCountryAndProducts(null);
		syncThread().join();
		assertNull(notified[0]);

		// A different saved feed is planted: Old book in categories 7 and 1, Old case in category
		// 4, and Old pad in none.
		prefs.edit().putString("products_all", "{\"Products\":[{\"Id\":50,\"Name\":\"Old book\",\"Categories\":[{\"Id\":7,\"Name\":"
			+ "\"Gifts\"},{\"Id\":1,\"Name\":\"Photo Books\"}]},{\"Id\":57,\"Name\":\"Old case\",\"Categories\":[{\"Id\":4,"
			+ "\"Name\":\"Accessories\"}]},{\"Id\":62,\"Name\":\"Old pad\"}]}").commit();
		// Clearing the static sync thread lets the next load start a new sync.
		TestSupport.setStatic(ActivitySideMenu.class, "productSyncThread", null);
		ActivitySideMenu.allProducts = null;
		home.loadCountryAndProducts(null);
		// The saved feed is shown at once, before the sync finishes.
		assertEquals(asList("Old book", "Old case", "Old pad"), names(ActivitySideMenu.allProducts));
		// The expected categories are 4 Accessories, 7 Gifts and an appended 9 All; category 1
		// from Old book does not appear.
		assertEquals(asList("4 Accessories", "7 Gifts", "9 All"),
			ActivitySideMenu.productCategories.stream().map(c -> c.getId() + " " + c.getName()).collect(Collectors.toList()));
		syncThread().join();
		// Because the server differs from the cache, the sync hands its 9 products to the listener
		// and writes the server feed back over the planted one.
		assertEquals(9, notified[0].size());
		assertEquals(feed, prefs.getString("products_all", ""));
	}

	@Test
	public void aCountryFromTheHostDropsTheSavedFeedOfTheOldOne() {
		ActivityFeaturedProducts home = home();
		ActivitySideMenu.allProducts = null;
		// The host's "US" replaces the chosen DE, so the currency becomes USD and the reloaded
		// prices start with "$".
		home.loadCountryAndProducts("US");
		assertEquals("USD", home.currency.getCode());
		assertTrue(ActivitySideMenu.allProducts.get(0).getPriceInfo().getFormattedPrice().startsWith("$"));
	}

	@Test
	public void anUnknownCurrencyFromTheHostGivesTheCountrysOwn() {
		// The host's currency code XYZ is expected to give way to the US country's own USD, which
		// is stored under "currency".
		PIO.setCurrencyCode("XYZ");
		home().loadCountryAndProducts("US");
		assertEquals("USD", Currency.fromJsonString(CountryTest.prefs().getString("currency", "")).getCode());
	}

	@Test
	public void aCountryFromTheHostThatCannotBeLoadedKeepsTheSavedOne() {
		ActivityFeaturedProducts home = home();
		Throwable[] crash = new Throwable[1];
		// The default handler catches an exception thrown on any thread, including a background
		// loader. It is restored in finally so later tests are not affected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		// The API is pointed at local port 9, and the test expects no usable answer from it, so
		// the US country cannot load.
		PIO.setApiUrl("http://127.0.0.1:9/api");
		try {
			home.loadCountryAndProducts("US");
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertNull(crash[0]);
		// The saved DE country stays current.
		assertEquals("DE", home.country.getCode());
	}

	@Test
	public void longPricesSplitAtTheCurrencyPart() {
		ActivityProductDetails details = details("Prints");
		// A dollar currency whose format puts the symbol first replaces the euro for this check.
		details.currency = Currency.fromJsonString("{\"CurrencyCode\":\"USD\",\"CurrencyFormat\":\"${1}\"}");
		// A short price stays on one line.
		details.setPriceText("$29.99");
		assertEquals("$29.99", details.priceTextView.getText().toString());
		// "$1,234.00" is split into the symbol, a line break and "1234.00", with the grouping
		// comma removed.
		details.setPriceText("$1,234.00");
		assertEquals("$\n1234.00", details.priceTextView.getText().toString());
	}

	@Test
	public void searchMatchesNamesAndWordsByPrefixIgnoringCaseAndAccents() throws Exception {
		ActivityFeaturedProducts home = home();
		ArrayList<Product> all = new ArrayList<Product>(ActivitySideMenu.allProducts);
		// An extra product with an accented name tests accent folding.
		all.add(new Product(new JSONObject("{\"Id\":1,\"Name\":\"Crème Pots\"}")));
		ProductAdapter adapter = new ProductAdapter(home, all, -1);
		// "p" matches names that begin with p or have a word that begins with p: Prints, Phone
		// Cases, Throw Pillows and Crème Pots.
		assertEquals(asList("Prints", "Phone Cases", "Throw Pillows", "Crème Pots"), filter(adapter, "p"));
		// "CRÉ" matches "Crème" regardless of case and accent.
		assertEquals(asList("Crème Pots"), filter(adapter, "CRÉ"));
		// "CÁ" matches the word "Cases" and the name "Canvas Wraps".
		assertEquals(asList("Phone Cases", "Canvas Wraps"), filter(adapter, "CÁ"));
		// "ases" occurs inside "Cases" but does not begin any word, so nothing matches.
		assertEquals(asList(), filter(adapter, "ases"));
	}

	@Test
	public void unknownProductOrUnreadableSavedFeedFromTheHostShowsAToastAndFinishes() {
		// Each pair is a product id from the host and a saved feed: an unknown id with an empty
		// feed, and id 57 with a feed that cannot be parsed.
		for (String[] host : new String[][] { { "12345", "" }, { "57", "not a feed" } }) {
			// The toast shadow is reset so the later assertion reads this pass's toast.
			ShadowToast.reset();
			ActivitySideMenu.allProducts = null;
			CountryTest.prefs().edit().putString("products_all", host[1]).commit();
			PIO.setProductIdFromApp(Integer.parseInt(host[0]));
			// PIOActivity is expected to open the details screen for the host's product, and that
			// screen is expected to finish with the toast.
			PIOActivity pio = TestSupport.launch(PIOActivity.class, new Intent(TestSupport.context(), PIOActivity.class));
			ActivityProductDetails details = TestSupport.follow(pio, ActivityProductDetails.class);
			TestSupport.waitFor("finish", details::isFinishing);
			assertEquals("Server has not returned data for this product", ShadowToast.getTextOfLatestToast());
		}
	}

	private static ActivityFeaturedProducts home() {
		// Launches the featured screen and blocks until its list has items.
		ActivityFeaturedProducts home = TestSupport.launch(ActivityFeaturedProducts.class, new Intent(TestSupport.context(), ActivityFeaturedProducts.class));
		ListView products = home.findViewById(R.id.listview_featured_products);
		TestSupport.waitFor("products", () -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
		return home;
	}

	private static ActivityProductDetails details(String name) {
		ActivityFeaturedProducts home = home();
		ListView products = home.findViewById(R.id.listview_featured_products);
		// The row is found by its name. indexOf gives -1 if the name is absent.
		products.performItemClick(null, names(products.getAdapter()).indexOf(name), 0);
		return TestSupport.follow(home, ActivityProductDetails.class);
	}

	/**
	 * Returns the single customize page in the intent and fails if there are zero pages or more
	 * than one.
	 */
	private static CustomizeProduct page(Intent intent) {
		ArrayList<CustomizeProduct> pages = intent.getParcelableArrayListExtra("customize_products_parcelable_array");
		assertEquals(1, pages.size());
		return pages.get(0);
	}

	/**
	 * Reads the private static sync thread by reflection. It is null when no sync has been
	 * started.
	 */
	private static Thread syncThread() throws Exception {
		Field field = ActivitySideMenu.class.getDeclaredField("productSyncThread");
		field.setAccessible(true);
		return (Thread) field.get(null);
	}

	/**
	 * Product items yield their name, and other items, such as categories, yield toString().
	 */
	private static List<String> names(Adapter adapter) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			names.add(item instanceof Product ? ((Product) item).getName() : item.toString());
		}
		return names;
	}

	private static List<String> names(List<Product> products) {
		return products.stream().map(Product::getName).collect(Collectors.toList());
	}

	/**
	 * The adapter filters asynchronously and calls the listener when done, so the test waits on
	 * that flag before it reads the filtered items.
	 */
	private static List<String> filter(ProductAdapter adapter, String text) {
		boolean[] done = new boolean[1];
		adapter.getFilter().filter(text, count -> done[0] = true);
		TestSupport.waitFor("filter", () -> done[0]);
		return names(adapter);
	}

	/**
	 * Collects TextView texts depth-first in child order into the list passed in, and returns that
	 * same list.
	 */
	private static List<String> texts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	/**
	 * Returns the first TextView, depth-first, whose text equals the given text exactly, or null
	 * if none does.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
			return view;
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
