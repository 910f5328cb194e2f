/*
 * Robolectric tests of the address form. Each test opens ActivityAddAddress with the
 * "address_to_edit" extra, fills fields in FIELDS order and presses buttons by their labels. It
 * waits with TestSupport.waitFor wherever the form works asynchronously. It then checks the toast,
 * the shown views or the addresses read back with Address.loadAddresses.
 */
package print.io;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static print.io.Shop.press;
import static print.io.Shop.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import print.io.beans.productvariants.Address;

@RunWith(RobolectricTestRunner.class)
public class AddAddressTest {

	/**
	 * FIELDS and VALID are parallel: VALID[i] is an accepted value for FIELDS[i], and fill depends
	 * on that order.
	 */
	private static final int[] FIELDS = { R.id.edittext_first_name, R.id.edittext_last_name, R.id.autocompletetextview_street_1,
			R.id.edittext_zip_code, R.id.edittext_city, R.id.edittext_state, R.id.edittext_phone_num, R.id.edittext_email };
	private static final String[] VALID = { "Ann", "Lee", "350 5th Ave", "10118", "New York", "NY", "2125551234", "ann@example.com" };

	@Before
	public void setUp() {
		Shop.setUp();
	}

	/**
	 * -1 opens an empty form for a new address; any other value is the index of the saved address
	 * to edit.
	 */
	private static ActivityAddAddress open(int edit) {
		return TestSupport.launch(ActivityAddAddress.class,
				new Intent(TestSupport.context(), ActivityAddAddress.class).putExtra("address_to_edit", edit));
	}

	/**
	 * Fills only the first values.length fields and leaves the rest as they were.
	 */
	private static void fill(Activity form, String... values) {
		for (int i = 0; i < values.length; i++) {
			((EditText) form.findViewById(FIELDS[i])).setText(values[i]);
		}
	}

	/**
	 * Saving asks for the address type; the residential answer lets the save go on.
	 */
	private static void saveAsHome(Activity form) {
		press(form, R.string.label_save);
		press(form, R.string.label_residential);
	}

	@Test
	public void knownAddressIsSavedAtOnce() {
		ActivityAddAddress form = open(-1);
		fill(form, VALID);
		saveAsHome(form);
		// Saving completes asynchronously, so the result code is read only once the form finishes.
		TestSupport.waitFor("the form to close", form::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		assertEquals("350 5th Ave", Address.loadAddresses(form).get(0).getLine1());
	}

	@Test
	public void eachFormRuleNamesAndMarksItsField() {
		ActivityAddAddress form = open(-1);
		int[] messages = { R.string.empty_first_name, R.string.empty_last_name, R.string.empty_street, R.string.empty_zip_code,
				R.string.empty_city, R.string.empty_state, R.string.empty_telephone_num, R.string.not_valid_mail };
		// Each entry breaks only its own field: an empty value, a nine-digit phone or an email
		// without a domain. Refilling VALID each pass keeps the other fields valid.
		String[] bad = { "", "", "", "", "", "", "212555123", "ann@" };
		for (int i = 0; i < FIELDS.length; i++) {
			fill(form, VALID);
			EditText field = form.findViewById(FIELDS[i]);
			field.setText(bad[i]);
			press(form, R.string.label_save);
			assertEquals(form.getString(messages[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(R.drawable.red_stroke, shadowOf(field.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void nearMissOffersTheServersAddress() {
		ActivityAddAddress form = open(-1);
		fill(form, VALID);
		// Replaces the first four fields with a street and zip that differ from the suggestion,
		// while city, state and the rest keep their VALID values.
		fill(form, "Ann", "Lee", "350 Fifth Avenue", "10001");
		View suggestion = form.findViewById(R.id.item_address_validation);
		// The first pass edits what was entered, which keeps the typed zip. The second accepts the
		// suggestion, which is what gets saved.
		for (int label : new int[] { R.string.label_edit_entered, R.string.label_use_suggestion }) {
			saveAsHome(form);
			TestSupport.waitFor("the suggestion", () -> suggestion.getVisibility() == View.VISIBLE);
			assertEquals("350 5th Ave", text(form, R.id.textview_suggested_address));
			assertEquals("New York, NY 10118", text(form, R.id.textview_suggested_city_zip));
			press(form, label);
			assertEquals(View.GONE, suggestion.getVisibility());
		}
		assertEquals("10001", text(form, R.id.edittext_zip_code));
		TestSupport.waitFor("the form to close", form::isFinishing);
		Address saved = Address.loadAddresses(form).get(0);
		assertEquals("350 5th Ave", saved.getLine1());
		assertEquals("10118", saved.getPostalCode());
	}

	@Test
	public void editingFillsTheFormAndReplacesTheAddress() {
		// The edit replaces index 2 in place: the count stays three, and only that entry gets the
		// new phone.
		Shop.saveAddresses();
		ActivityAddAddress form = open(2);
		assertEquals("Bob", text(form, R.id.edittext_first_name));
		assertEquals("350 5th Ave", text(form, R.id.autocompletetextview_street_1));
		((EditText) form.findViewById(R.id.edittext_phone_num)).setText("2125559999");
		saveAsHome(form);
		TestSupport.waitFor("the form to close", form::isFinishing);
		List<Address> saved = Address.loadAddresses(form);
		assertEquals(3, saved.size());
		assertEquals("Austin", saved.get(0).getCity());
		assertEquals("2125559999", saved.get(2).getPhone());
	}

	@Test
	public void pickingAPlaceFillsCityStateAndZipAlsoAfterARecreation() {
		Intent intent = new Intent(TestSupport.context(), ActivityAddAddress.class).putExtra("address_to_edit", -1);
		// recreate() rebuilds the activity before typing, so the suggestion flow is checked after
		// a configuration change.
		ActivityAddAddress form = Robolectric.buildActivity(ActivityAddAddress.class, intent).setup().recreate().get();
		AutoCompleteTextView street = form.findViewById(R.id.autocompletetextview_street_1);
		street.setText("Amphi");
		// Suggestions arrive from the filter's worker thread, so the test polls the adapter count.
		TestSupport.waitFor("suggestions", () -> street.getAdapter().getCount() > 0);
		street.showDropDown();
		ListView list = shadowOf(form.getApplication()).getLatestListPopupWindow().getListView();
		TextView row = (TextView) list.getAdapter().getView(0, null, list);
		assertEquals("1600 Amphitheatre Pkwy, Mountain View, CA, United States", row.getText().toString());
		// The street field takes only the street part right away. City, state and zip come from a
		// later lookup, which the test waits for through the city field.
		list.performItemClick(row, 0, 0);
		TestSupport.waitFor("the place's details", () -> text(form, R.id.edittext_city).equals("Mountain View"));
		assertEquals("1600 Amphitheatre Pkwy", street.getText().toString());
		assertEquals("CA", text(form, R.id.edittext_state));
		assertEquals("94043", text(form, R.id.edittext_zip_code));
	}
}
