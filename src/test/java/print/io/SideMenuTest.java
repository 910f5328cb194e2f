/*
 * Checks the side menu of the featured-products screen under Robolectric: which buttons PIO's
 * setup puts in it, the information panel behind the info buttons, opening and closing the menu,
 * sliding from the right, product search, the country and currency screens, and the exit back to
 * the host app. setUp saves the US country and USD currency first, so home() opens past the
 * country question. tearDown resets the right-side flag and the host activity because
 * TestSupport.setUpHost leaves both untouched, and a value set by one test would otherwise carry
 * into the next.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import com.slidingmenu.lib.SlidingMenu;

import print.io.PIO.SideMenuButton;
import print.io.PIO.SideMenuInfoButton;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

	/**
	 * The screen under test. Each test assigns it before calling button(), which reads it.
	 */
	private ActivityFeaturedProducts activity;

	@Before
	public void setUp() {
		TestSupport.setUpHost();
		TestSupport.chooseCountry(CountryTest.US, CountryTest.USD);
	}

	@After
	public void tearDown() {
		PIO.setRightSideMenu(false);
		PIO.setHostAppActivity(null);
	}

	/** The home screen once its products are listed. */
	static ActivityFeaturedProducts home() {
		// Launched with a null intent and taken through its whole start-up.
		ActivityFeaturedProducts home = TestSupport.launch(ActivityFeaturedProducts.class, null);
		ListView products = (ListView) home.findViewById(R.id.listview_featured_products);
		// The products arrive from a background request to the server, so the main looper is
		// driven until the adapter has at least one row. Without this wait, the menu could be
		// checked before it is filled.
		TestSupport.waitFor("the products", () -> products.getAdapter() != null && products.getAdapter().getCount() > 0);
		return home;
	}

	/**
	 * Finds the view inside the given container whose text matches the given string resource. The
	 * tests expect null when nothing matches.
	 */
	private View button(int parent, int text) {
		return CountryTest.withText(activity.findViewById(parent), activity.getString(text));
	}

	@Test
	public void buttonsFollowTheSetupAndInfoButtonsShowTheirText() {
		PIO.setSideMenuButtonsTop(Arrays.asList(SideMenuButton.VIEW_CART, SideMenuButton.EXIT_BUTTON));
		PIO.setSideMenuInfoButtons(Arrays.asList(SideMenuInfoButton.PAST_ORDERS, SideMenuInfoButton.PRICING_CHART));
		activity = home();
		// Four children are expected here although only two top buttons were set up. The test then
		// checks the parts it cares about: the exit label is present and the search field, which
		// was not in the list, is absent.
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.linearlayout_top_buttons)).getChildCount());
		assertNotNull(button(R.id.linearlayout_top_buttons, R.string.label_exit));
		assertNull(activity.findViewById(R.id.edittext_search_side_menu_button));
		assertEquals(4, ((ViewGroup) activity.findViewById(R.id.linearlayout_info_buttons)).getChildCount());
		// About was not among the configured info buttons, so its view must be absent.
		assertNull(button(R.id.linearlayout_info_buttons, R.string.label_about));
		View information = activity.findViewById(R.id.item_information);
		TextView text = (TextView) information.findViewById(R.id.textview_help);
		// Pairs each info button's label with the text the information panel must show for it.
		// Past orders shows the support text and the pricing chart shows coming soon.
		int[][] infos = {{R.string.label_past_orders, R.string.support_text}, {R.string.label_pricing_chart, R.string.coming_soon}};
		for (int[] info : infos) {
			// Blanking the text first proves that this click set it, rather than a leftover from
			// the previous loop pass.
			text.setText("");
			button(R.id.linearlayout_info_buttons, info[0]).performClick();
			assertEquals(View.VISIBLE, information.getVisibility());
			assertEquals(activity.getString(info[1]), text.getText().toString());
			// The panel's own OK button hides it with GONE, so the next pass starts with the panel
			// closed.
			button(R.id.item_information, R.string.label_ok).performClick();
			assertEquals(View.GONE, information.getVisibility());
		}
	}

	@Test
	public void aCountrySavedWithoutACurrencyOpensWithItsOwn() {
		// Only the currency is removed, so the US country from setUp stays saved. Opening home
		// must write USD back, which is read here by parsing the saved JSON.
		CountryTest.prefs().edit().remove("currency").commit();
		activity = home();
		assertEquals("USD", Currency.fromJsonString(CountryTest.prefs().getString("currency", "")).getCode());
	}

	@Test
	public void theMenuIconTogglesTheMenuAndClosingHidesTheKeyboard() {
		activity = home();
		SlidingMenu menu = activity.getSlidingMenu();
		View icon = activity.findViewById(R.id.imageview_menu);
		icon.performClick();
		assertTrue(menu.isMenuShowing());
		InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Shows the keyboard on the menu's search field, so the second click, which closes the
		// menu, can be checked to hide it.
		keyboard.showSoftInput(activity.findViewById(R.id.edittext_search_side_menu_button), 0);
		icon.performClick();
		assertFalse(menu.isMenuShowing());
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
	}

	@Test
	public void aRightMenuSlidesFromTheRightAndTheCartCannotSlide() {
		// Set before home(), so the screen is created with the menu on the right.
		PIO.setRightSideMenu(true);
		activity = home();
		activity.findViewById(R.id.imageview_menu).performClick();
		// Child 1 of the SlidingMenu is the content. With the menu on the right, opening it moves
		// the content left, so its translation turns negative. The move can take several looper
		// turns, hence the wait.
		TestSupport.waitFor("the content to move left", () -> activity.getSlidingMenu().getChildAt(1).getTranslationX() < 0);
		ActivityShoppingCart cart = TestSupport.launch(ActivityShoppingCart.class, null);
		// On the shopping cart screen, toggling must leave the menu closed.
		cart.toggle();
		assertFalse(cart.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void searchListsTheMatchingProductsAndClearingBringsTheMenuBack() {
		activity = home();
		((EditText) activity.findViewById(R.id.edittext_search_side_menu_button)).setText("m");
		assertEquals(View.GONE, activity.findViewById(R.id.scroll_view_side_menu).getVisibility());
		ListView results = (ListView) activity.findViewById(R.id.list_view_side_menu);
		// The expected order is the order the adapter gives. names() joins the names with commas,
		// so a single match reads "Mugs".
		TestSupport.waitFor("products with m", () -> results.getVisibility() == View.VISIBLE && names(results).equals("Minibooks,Metal Magnets,Mousepads,Mugs"));
		// Further typing goes into a different field, edittext_search1, and narrows the results.
		// "mu" leaves only Mugs.
		EditText input = (EditText) activity.findViewById(R.id.edittext_search1);
		input.append("u");
		TestSupport.waitFor("mugs", () -> names(results).equals("Mugs"));
		// Emptying that field brings the menu back and hides the results layout straight away,
		// with no wait.
		input.setText("");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.scroll_view_side_menu).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_for_listview).getVisibility());
	}

	/**
	 * Joins the product names in adapter order, with a comma before every name but the first. Rows
	 * A, B and C give "A,B,C", and an empty adapter gives "".
	 */
	private static String names(ListView list) {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.append(i == 0 ? "" : ",").append(((Product) list.getAdapter().getItem(i)).getName());
		}
		return names.toString();
	}

	@Test
	public void changeCountryAndCurrencyOpenTheirScreensForResult() {
		activity = home();
		activity.findViewById(R.id.layout_change_country).performClick();
		// Each click starts its screen for a result. The test checks both the target class and the
		// exact request code, so the screen's codes must stay equal to these.
		IntentForResult country = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ActivityCountry.class.getName(), country.intent.getComponent().getClassName());
		assertEquals(65535, country.requestCode);
		activity.findViewById(R.id.layout_change_currency).performClick();
		IntentForResult currency = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(ActivityCurrency.class.getName(), currency.intent.getComponent().getClassName());
		assertEquals(61166, currency.requestCode);
		// An OK result handed back for the currency request must leave the side menu showing.
		shadowOf(activity).receiveResult(currency.intent, Activity.RESULT_OK, null);
		assertTrue(activity.getSlidingMenu().isMenuShowing());
	}

	@Test
	public void exitStartsTheHostWithTheCartItemNamesAndNeedsTheHostActivity() {
		PIO.setSideMenuButtonsTop(Arrays.asList(SideMenuButton.EXIT_BUTTON));
		PIO.setHostAppActivity("com.example.host.MainActivity");
		// A single cart item named "Prints", so the host intent's name list must be exactly that
		// one entry.
		PIO.getShoppingCart(TestSupport.context()).addItem(new CartItem(121, "Prints", "", 1, 0.29, null, null, null, 0, 0, 0));
		activity = home();
		View exit = button(R.id.linearlayout_top_buttons, R.string.label_exit);
		activity.onClickExitSDK(exit);
		Intent host = shadowOf(activity).getNextStartedActivity();
		// The configured class name "com.example.host.MainActivity" must become package
		// "com.example.host" with that class, which flattens to "com.example.host/.MainActivity".
		assertEquals("com.example.host/.MainActivity", host.getComponent().flattenToShortString());
		assertEquals(Arrays.asList("Prints"), host.getStringArrayListExtra("ShoppingCartItems"));
		PIO.setHostAppActivity(null);
		// With no host activity set, the exit must throw a RuntimeException whose message starts
		// with this text.
		assertTrue(assertThrows(RuntimeException.class, () -> activity.onClickExitSDK(exit)).getMessage().startsWith("HostAppActivity not set"));
	}
}
