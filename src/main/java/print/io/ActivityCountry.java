/*
 * Lets the user choose the shipping country, then stores it and moves on to the next screen.
 * onCreate fetches the country list and the user's location info at the same time on a thread
 * pool. A separate thread waits up to five seconds for both, then picks the default country and
 * its index in the name-sorted list. Back on the UI thread, showShippingTo fills the list and asks
 * the user to confirm that country. Confirming, or tapping a country, leads to
 * applySelectedCountry, which saves the choice and calls openNextScreen; if the country changes
 * while the cart has items, a warning appears first and onClickOk applies the choice.
 */
package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.network.RestClient;

import unnamed.CountryListAdapter;
import unnamed.ResponseCallback;
import unnamed.ConnectionErrorHandler;
import unnamed.DisplayHelper;
import unnamed.StringUtils;

public class ActivityCountry extends ActivitySideMenu {
	/**
	 * Country code to preselect, taken from the user-info response or the saved country; null
	 * while neither is known.
	 */
	private String defaultCountryCode;
	/**
	 * Currency applied together with the country; applySelectedCountry does nothing while it is
	 * null.
	 */
	protected Currency selectedCurrency;
	private ListView countryListView;
	private View pleaseTryAgainDialog;
	/**
	 * Fully qualified class name of the screen to return to, read from the intent; when it is
	 * empty, openNextScreen picks a product screen instead.
	 */
	private String returningActivityName;
	private EditText searchEditText;

	/**
	 * Kept in a field so showShippingTo can run it directly and onDestroy can remove it.
	 */
	private TextWatcher searchWatcher;

	/**
	 * This method refills ListView with available countries.
	 * @param position index of the country named in the shipping-to dialog
	 */
	private void showShippingTo(int position) {

		// Skipped while resumed is false, so a late init thread does not update a screen that is
		// not in front.
		if (resumed) {
			// The adapter is built even when countries is null; in that case the try-again dialog
			// is shown below instead of the confirmation.
			countryListView.setAdapter(new CountryListAdapter(this, countries));
			
			// Running the watcher again, even when the text is empty, filters the new adapter by
			// what was typed before the list arrived.
			searchWatcher.onTextChanged(searchEditText.getText(), 0, 0, 0);
			
			if (countries == null)
			{
				((TextView) pleaseTryAgainDialog.findViewById(R.id.textview_please_try_again)).setText(R.string.please_try_again);
				pleaseTryAgainDialog.setVisibility(View.VISIBLE);
			}
			else
			{				
				// position is the default country's index in the sorted list, or 0 when no code
				// matched.
				findViewById(R.id.layout_dialog).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.textview_shipping_to))
					.setText(getString(R.string.shipping_to, countries.get(position).getName()));
			}
		}
	}

	/**
	 * This method executes after country was changed or when user confirmed current country.
	 */
	private void openNextScreen() {
		// The play_video flag is cleared every time a country is applied, whichever screen opens
		// next.
		getAppPreferences().edit().putBoolean("play_video", false).commit();
		
		// The returning screen takes priority; next, a product id from the host app other than -1
		// goes through PIOActivity; otherwise the featured products screen opens.
		if (StringUtils.isNotEmpty(returningActivityName)) {
			Class<?> c = null;
			try {
				c = Class.forName(returningActivityName);
			} catch (ClassNotFoundException e) {
			}
			Intent intent = new Intent(this, c);
			// Clear-top with single-top brings an existing instance of the target to the front and
			// drops the screens above it, instead of stacking a new copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		} else if (PIO.getProductIdFromApp() != -1)
			PIOActivity.startAppropriateActivity(this);
		else {
			Intent intent = new Intent(this, ActivityFeaturedProducts.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		// Every branch ends here, so this screen always closes after starting the next one.
		finish();
	}

	private void applySelectedCountry() {
		// Does nothing until both a country and a currency are known, so pressing Yes before the
		// data arrives has no effect.
		if (country != null && selectedCurrency != null) {
			saveCountry();
			PIO.setCountryCode(country.getCode());
			// When PIO.isChangeableCurrency() is false, the country's currency is also set in PIO
			// and stored; when it is true, the current currency setting is left as it is.
			if (!PIO.isChangeableCurrency()) {
				PIO.setCurrencyCode(selectedCurrency.getCode());
				saveCurrency();
			}
			// Cached product lists are cleared along with the country change.
			searchResultProducts = null;
			allProducts = null;
			openNextScreen();
		}
	}

	@Override
	protected void saveCurrency() {
		// Stored in its string form under "currency", the key the user-info callback reads back
		// with Currency.fromJsonString.
		getAppPreferences().edit().putString("currency", selectedCurrency.toString()).commit();
	}

	@Override
	public void onClickClearText(View v) {
		searchEditText.setText("");
	}

	public void onClickNo(View v) {
		findViewById(R.id.layout_dialog).setVisibility(View.GONE);
	}

	@Override
	public void onClickOk(View v) {
		// The dialog is hidden first; if its text is the country-change warning set on item click,
		// the country and currency recorded there are applied, while a plain try-again message
		// only closes it.
		if (pleaseTryAgainDialog.isShown())
			pleaseTryAgainDialog.setVisibility(View.GONE);
		if (((TextView) pleaseTryAgainDialog.findViewById(R.id.textview_please_try_again)).getText()
				.toString().equals(getString(R.string.change_country_notification)))
			applySelectedCountry();
		super.onClickOk(v);
	}

	public void onClickYes(View v) {
		findViewById(R.id.layout_dialog).setVisibility(View.GONE);
		applySelectedCountry();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_country);
		
		returningActivityName = getIntent().getStringExtra("returning_activity_name");
		findViewById(R.id.layout_back_button).setOnClickListener(this);
		pleaseTryAgainDialog = findViewById(R.id.dialog_please_try_again);
		countryListView = (ListView) findViewById(R.id.listview_choose_country);
		countryListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Country c = (Country) countryListView.getAdapter().getItem(i);
				
				// Check not null for position of selected country
				if (c != null) {
					// The stored all-products string is cleared on any selection, before it is
					// known whether the change is applied now or after the warning.
					getAppPreferences().edit().putString("products_all", "").commit();
					
					//to show pop dialog if cart has items in it on switching countries
					if (country != null && !c.getCode().equals(country.getCode())
							&& getShoppingCart().getItems().size() > 0) {
						((TextView) pleaseTryAgainDialog.findViewById(R.id.textview_please_try_again))
						.setText(R.string.change_country_notification);
						// country and selectedCurrency are set now, but applySelectedCountry waits
						// for onClickOk; picking the same country, having an empty cart or having
						// no previous country applies the choice at once.
						pleaseTryAgainDialog.setVisibility(View.VISIBLE);
						country = c;
						selectedCurrency = country.getCurrency();
					} else {
						country = c;
						selectedCurrency = country.getCurrency();
						applySelectedCountry();
					}
				}
			}
		});

		searchWatcher = new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filtering starts only once an adapter exists; showShippingTo re-runs this
				// watcher after setting one.
				if (countryListView.getAdapter() != null) {
					((CountryListAdapter) countryListView.getAdapter()).getFilter().filter(s);
				}
			}
		};

		searchEditText = (EditText) findViewById(R.id.edittext_search);
		searchEditText.addTextChangedListener(searchWatcher);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done, an unspecified action or Enter all finish the search: focus leaves the
				// field, the keyboard hides and the event is consumed.
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					v.clearFocus();
					DisplayHelper.hideKeyboard(ActivityCountry.this, searchEditText);
					return true;
				}
				return false;
			}
		});

		ResponseCallback<ArrayList<Country>> getAllCountriesCallback = new ResponseCallback<ArrayList<Country>>() {
			@Override
			public void onResponse(final boolean success, final boolean valid, final int errorType,
					final ArrayList<Country> result) {
				// Only a successful, valid response replaces countries; on failure the field keeps
				// whatever value it had.
				if (success && valid) {
					// Countries are sorted by name so the list order is stable for both the
					// adapter and the index search. The list is shared only once sorted.
					Collections.sort(result, new Comparator<Country>() {
						@Override
						public int compare(Country first, Country second) {
							return first.getName().compareTo(second.getName());
						}
					});
					countries = result;
				}
				// This part only reports errors: an invalid response shows the try-again dialog,
				// and a failed call also goes to ConnectionErrorHandler. The list itself is shown
				// later by the init thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (resumed) {
							if (success) {
								if (!valid)
									pleaseTryAgainDialog.setVisibility(View.VISIBLE);
							} else {
								pleaseTryAgainDialog.setVisibility(View.VISIBLE);
								ConnectionErrorHandler.handle(ActivityCountry.this);
							}
						}
					}});
			}
		};
		final Thread getAllCountriesThread = RestClient.getAllCountries(this,
				getLanguage(), getAllCountriesCallback);

		ResponseCallback<JSONObject> getUserInfoCallback = new ResponseCallback<JSONObject>() {
			@Override
			public void onResponse(final boolean success, final boolean valid, final int errorType,
					final JSONObject result) {
				if (success && valid) {
					// With no saved country, the server's location and currency become the
					// defaults (a currency set by the host does not make a saved country). Otherwise
					// the saved choice is kept, with the country's own currency used when no
					// currency is stored.
					if (country == null) {
						defaultCountryCode = StringUtils.nullToEmpty(result
								.optString("CountryCode"));
						selectedCurrency = new Currency(result.optString("CurrencyName"),
								result.optString("CurrencyCode"), result.optString("CurrencyFormat"));
						saveCurrency();
					} else {
						defaultCountryCode = StringUtils.nullToEmpty(country.getCode());
						selectedCurrency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
						if (selectedCurrency == null)
							selectedCurrency = country.getCurrency();
					}
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (resumed) {
							if (success) {
								if (!valid)
									pleaseTryAgainDialog.setVisibility(View.VISIBLE);
							} else {
								pleaseTryAgainDialog.setVisibility(View.VISIBLE);
								ConnectionErrorHandler.handle(ActivityCountry.this);
							}
						}
					}});
			}
		};
		final Thread getUserInfoThread = RestClient.getUserInfo(this, getLanguage(),
				getUserInfoCallback);

		// A cached pool runs both requests at once; the init thread below waits for them to
		// finish.
		final ExecutorService executor = Executors.newCachedThreadPool();
		// The loading dialog stays until the init thread dismisses it, whether or not both
		// requests have finished.
		showCancelableLoadingDialog();
		executor.submit(getAllCountriesThread);
		executor.submit(getUserInfoThread);

		Thread activityInitThread = new Thread() {
			@Override
			public void run() {
				// shutdown accepts no new tasks but lets both requests keep running;
				// awaitTermination then blocks this background thread for at most 5 seconds, after
				// which the screen is built from whatever has arrived.
				executor.shutdown();
				try {
					executor.awaitTermination(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				dismissLoadingDialog();
				// initialize with first element in lists
				int indexToShow = 0;
				// Without user info the saved country is the default, as when it arrives
				if (defaultCountryCode == null && country != null)
					defaultCountryCode = country.getCode();
				if (defaultCountryCode != null && countries != null) {
					// The match ignores case and the loop does not stop early, so with duplicate
					// codes the last one wins; it also replaces country with the instance from the
					// fresh list.
					for (int i = 0; i < countries.size(); i++) {
						Country c = countries.get(i);
						if (c.getCode().equalsIgnoreCase(defaultCountryCode)) {
							country = c;
							indexToShow = i;
						}
					}
				}
				// With no default country in the list, the first one, named in the dialog, is the one
				// Yes applies; without user info, the currency is the stored one or else its own.
				if (country == null && countries != null && !countries.isEmpty())
					country = countries.get(0);
				if (country != null && selectedCurrency == null)
					selectedCurrency = currency != null ? currency : country.getCurrency();
				// Copied into a final local so the UI runnable can read it.
				final int finalIndexToShow = indexToShow;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showShippingTo(finalIndexToShow);
					}
				});
			}
		};
		activityInitThread.start();
	}

	@Override
	protected void onDestroy() {
		((EditText) findViewById(R.id.edittext_search)).removeTextChangedListener(searchWatcher);

		super.onDestroy();
	}
}
