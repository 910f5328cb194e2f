/*
 * Robolectric test of ActivityCurrency: it loads the four currencies from the test host, narrows
 * them by search, and checks that a tap saves the currency to preferences and PIO, returns
 * RESULT_OK and finishes.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import print.io.beans.Currency;

@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

	@Before
	public void setUp() {
		TestSupport.setUpHost();
	}

	@Test
	public void searchNarrowsTheListAndAPickIsSavedAndReturned() {
		ActivityCurrency activity = TestSupport.launch(ActivityCurrency.class, null);
		ListView list = (ListView) activity.findViewById(R.id.listview_choose_currency);
		TestSupport.waitFor("the currencies", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		EditText search = (EditText) activity.findViewById(R.id.edittext_search);
		// Upper-case "DOLLAR" still matches two currencies, so the search ignores case.
		search.setText("DOLLAR");
		TestSupport.waitFor("two dollars", () -> list.getAdapter().getCount() == 2);
		search.setText("eur");
		TestSupport.waitFor("the euro", () -> list.getAdapter().getCount() == 1);
		// After "eur" leaves one row, position 0 is the euro.
		list.performItemClick(null, 0, 0);
		assertEquals("EUR", Currency.fromJsonString(CountryTest.prefs().getString("currency", "")).getCode());
		assertEquals("EUR", PIO.getCurrencyCode());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
