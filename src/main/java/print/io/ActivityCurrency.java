/*
 * Shows the server's currency list with a search filter; when a row is tapped, saves that currency
 * for the app and closes with RESULT_OK. onCreate starts one thread to fetch the currencies. Its
 * callback moves to the UI thread, hides the loading dialog, and either shows the try-again dialog
 * or installs the list adapter. Tapping a row writes the currency to preferences and to PIO,
 * clears cached product lists and reinitialises the tracker before finishing.
 */
package print.io;

import android.app.Activity;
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

import print.io.beans.Currency;
import print.io.network.RestClient;

import unnamed.CurrencyAdapter;
import unnamed.ResponseCallback;
import unnamed.ConnectionErrorHandler;
import unnamed.DisplayHelper;

public class ActivityCurrency extends ActivitySideMenu {

	/**
	 * Set only from a successful, valid response that arrives while the activity is resumed; null
	 * until then.
	 */
	protected ArrayList<Currency> loadedCurrencies = null;
	private ListView currencyListView;
	private View pleaseTryAgainDialog;
	protected Currency selectedCurrency;
	private EditText searchEditText;

	private TextWatcher searchWatcher;

	@Override
	protected void saveCurrency() {
		// Stored in its string form under "currency", the same key ActivityCountry writes.
		getAppPreferences().edit().putString("currency", selectedCurrency.toString()).commit();
	}

	@Override
	public void onClickClearText(View v) {
		searchEditText.setText("");
	}

	@Override
	public void onClickOk(View v) {
		// The try-again dialog is hidden before the inherited OK handling runs.
		if (pleaseTryAgainDialog.isShown())
			pleaseTryAgainDialog.setVisibility(View.GONE);
		super.onClickOk(v);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_currency);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		pleaseTryAgainDialog = findViewById(R.id.dialog_please_try_again);
		currencyListView = (ListView) findViewById(R.id.listview_choose_currency);
		currencyListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Currency currency = (Currency) currencyListView.getAdapter().getItem(i);
				if (currency != null) {
					// The all-products string and the cached product lists are cleared whenever a
					// currency is picked.
					getAppPreferences().edit().putString("products_all", "").commit();
					selectedCurrency = currency;

					saveCurrency();
					PIO.setCurrencyCode(selectedCurrency.getCode());
					searchResultProducts = null;
					allProducts = null;
					
					initTracker();

					// RESULT_OK tells the caller a currency was chosen; leaving with back instead
					// returns the default cancelled result.
					setResult(Activity.RESULT_OK);
					finish();
				}
			}
		});

		searchWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) { }

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Does nothing until the fetch callback installs the adapter.
				if (currencyListView.getAdapter() != null) {
					((CurrencyAdapter) currencyListView.getAdapter()).getFilter().filter(s);
				}
			}
		};

		searchEditText = (EditText) findViewById(R.id.edittext_search);
		searchEditText.addTextChangedListener(searchWatcher);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE
						|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					v.clearFocus();
					DisplayHelper.hideKeyboard(ActivityCurrency.this, searchEditText);
					return true;
				}
				return false;
			}
		});

		showCancelableLoadingDialog();
		Thread getAllCurrenciesThread = RestClient.getAllCurrencies(this, getLanguage(),
				new ResponseCallback<ArrayList<Currency>>() {
			@Override
			public void onResponse(final boolean success, final boolean valid, final int errorType,
					final ArrayList<Currency> result) {
				runOnUiThread(
						new Runnable() {
							@Override
							public void run() {
								// The loading dialog is dismissed even when the activity is no
								// longer resumed, while the list and dialogs are changed only when
								// it is.
								dismissLoadingDialog();
								if (resumed) {
									if (success) {
										if (!valid) {
											pleaseTryAgainDialog.setVisibility(View.VISIBLE);
											return;
										}
									} else {
										pleaseTryAgainDialog.setVisibility(View.VISIBLE);
										ConnectionErrorHandler.handle(ActivityCurrency.this);
										return;
									}
									// An invalid or failed response returns before this point,
									// leaving any earlier list in place.
									loadedCurrencies = result;
									currencyListView.setAdapter(new CurrencyAdapter(
											ActivityCurrency.this, loadedCurrencies));
								}
							}
						});
			}
		});
		getAllCurrenciesThread.start();
	}

	@Override
	protected void onDestroy() {
		((EditText) findViewById(R.id.edittext_search)).removeTextChangedListener(searchWatcher);

		super.onDestroy();
	}
}
