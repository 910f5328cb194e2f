/*
 * Robolectric tests for ActivityCountry against the test host that TestSupport sets up. They cover
 * the "shipping to" question for a detected country, and saving the country and its currency on
 * yes. They also cover the warning shown before a different country replaces one that already has
 * cart items, search filtering, and an unreachable server. Every test except the last opens the
 * screen through launchAndAsk, which returns only once the question is visible. withText finds
 * tappable views by their label, and prefs reads the JSON the screen saved under "country" and
 * "currency".
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apiserver.ApiServer;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import unnamed.DisplayHelper;

@RunWith(RobolectricTestRunner.class)
public class CountryTest {

	/**
	 * JSON fixtures: the country embeds the currency object, so a saved country carries its
	 * currency along.
	 */
	static final String USD = "{\"CurrencyCode\":\"USD\",\"CurrencyName\":\"US Dollar\",\"CurrencyFormat\":\"${1}\"}";
	static final String US = "{\"CountryCode\":\"US\",\"CountryName\":\"United States\",\"Currency\":" + USD + "}";

	private ActivityCountry activity;

	@Before
	public void setUp() {
		TestSupport.setUpHost();
	}

	/** The view under root showing the text, e.g. a button the layout wires by android:onClick. */
	static View withText(View root, String text) {
		// Matching on TextView also catches Buttons and other subclasses; contentEquals compares
		// against the CharSequence without converting it to a String first.
		if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
			return root;
		}
		// The loop condition folds in the ViewGroup check, so a leaf view runs no iterations and
		// falls through to null; the search is depth-first and returns the first match in child
		// order.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static SharedPreferences prefs() {
		// These are the same preferences the activity writes, so the tests read back exactly what
		// it saved.
		return DisplayHelper.getPreferences(TestSupport.context());
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.listview_choose_country);
	}

	private void launchAndAsk() {
		ActivityController<ActivityCountry> controller = Robolectric.buildActivity(ActivityCountry.class);
		activity = controller.get();
		// onResume re-reads the saved country, dropping a detected one that came first (reported). The
		// lock dismissLoadingDialog takes holds the answers back until after onResume, as on a device.
		synchronized (activity) {
			controller.setup();
		}
		// The shipping-to layout only turns visible once the country answers arrive, so tests may
		// touch the dialog only after this returns.
		TestSupport.waitFor("the shipping-to question", () -> activity.findViewById(R.id.layout_dialog).getVisibility() == View.VISIBLE);
	}

	@Test
	public void aCurrencySetByTheHostStillAsksAboutTheDetectedCountry() {
		// A currency code set by the host must not suppress the country question.
		PIO.setCurrencyCode("EUR");
		launchAndAsk();
		assertTrue(((TextView) activity.findViewById(R.id.textview_shipping_to)).getText().toString().contains("United States"));
	}

	@Test
	public void yesSavesTheDetectedCountryAndItsCurrencyAndOpensTheProducts() {
		launchAndAsk();
		withText(activity.findViewById(R.id.layout_dialog), activity.getString(R.string.label_yes)).performClick();
		TestSupport.nextStarted(activity, ActivityFeaturedProducts.class);
		assertTrue(activity.isFinishing());
		// Yes stores both the country and the currency nested in it, so each is parsed back from
		// its own key.
		assertEquals("US", Country.fromJsonString(prefs().getString("country", "")).getCode());
		assertEquals("USD", Currency.fromJsonString(prefs().getString("currency", "")).getCode());
	}

	@Test
	public void anotherCountryWithItemsInTheCartIsAppliedAfterTheWarning() {
		TestSupport.chooseCountry(US, USD);
		// A single cart item is enough to make a country change go through the warning.
		PIO.getShoppingCart(TestSupport.context()).addItem(new CartItem(121, "Prints", "", 1, 0.29, null, null, null, 0, 0, 0));
		launchAndAsk();
		// Position 1 of the full list (Canada, Germany, United Kingdom, United States, as the
		// search test shows) is the country expected as DE after OK.
		list().performItemClick(null, 1, 0);
		TextView warning = (TextView) activity.findViewById(R.id.textview_please_try_again);
		assertEquals(activity.getString(R.string.change_country_notification), warning.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.dialog_please_try_again).getVisibility());
		// Until OK is tapped, the saved country stays US and nothing is started.
		assertEquals("US", Country.fromJsonString(prefs().getString("country", "")).getCode());
		assertNull(shadowOf(activity).getNextStartedActivity());
		withText(activity.findViewById(R.id.dialog_please_try_again), activity.getString(R.string.label_ok)).performClick();
		assertEquals("DE", Country.fromJsonString(prefs().getString("country", "")).getCode());
		TestSupport.nextStarted(activity, ActivityFeaturedProducts.class);
	}

	@Test
	public void searchMatchesCodeNameOrWordIgnoringCaseAndAccents() {
		launchAndAsk();
		EditText search = (EditText) activity.findViewById(R.id.edittext_search);
		// Each pair is a query and the comma-joined names it should leave, e.g. "gé" reaches
		// Germany despite the accent, "x" leaves nothing (an empty string), and "" restores all
		// four.
		String[][] cases = {{"ca", "Canada"}, {"KING", "United Kingdom"}, {"gé", "Germany"}, {"us", "United States"}, {"x", ""},
			{"", "Canada,Germany,United Kingdom,United States"}};
		for (String[] c : cases) {
			search.setText(c[0]);
			// The list can update after setText returns, so the check is polled rather than
			// asserted once.
			TestSupport.waitFor("countries for " + c[0], () -> c[1].equals(names()));
		}
	}

	private String names() {
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			// The separator goes before every name except the first, e.g. "Canada,Germany".
			names.append(i == 0 ? "" : ",").append(((Country) list().getAdapter().getItem(i)).getName());
		}
		return names.toString();
	}

	@Test
	public void anUnreachableServerShowsPleaseTryAgain() throws Exception {
		// A server started on a free port and stopped at once leaves a URL where nothing answers.
		ApiServer down = ApiServer.start(0);
		PIO.setApiUrl(down.getApiUrl());
		down.stop();
		activity = TestSupport.launch(ActivityCountry.class, null);
		View dialog = activity.findViewById(R.id.dialog_please_try_again);
		// The wait also requires an adapter, so the list is set up even when loading fails.
		TestSupport.waitFor("please try again", () -> dialog.getVisibility() == View.VISIBLE && list().getAdapter() != null);
		assertEquals(activity.getString(R.string.please_try_again),
			((TextView) dialog.findViewById(R.id.textview_please_try_again)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.layout_dialog).getVisibility());
	}
}
