/*
 * Base activity for the SDK's screens. It builds a sliding side menu from the PIO setup: top
 * buttons, info buttons, login buttons for each photo source, and a product search that swaps the
 * menu for a filtered list. It also loads the country, currency and product catalogue through
 * RestClient. Each loader starts the request thread and joins it, so the caller blocks, and UI
 * updates are posted with runOnUiThread. Results go into static caches shared by every subclass,
 * and the selected country, currency and raw product feed are kept in the shared app preferences.
 * Subclasses must set sideMenuAllowed before super.onCreate, because onCreate decides from it
 * whether a real menu is built.
 */
package print.io;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.PIO.PhotoSource;
import print.io.PIO.SideMenuButton;
import print.io.PIO.SideMenuInfoButton;
import print.io.PublicConstants.ProductIds;
import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.ProductCategory;
import print.io.beans.ProductVariants;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.OrderPriceResult;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductBuildInfoSpace;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.imageloader.MyImageView;
import print.io.network.RestClient;
import print.io.social.Dropbox;
import print.io.social.Flickr;
import print.io.social.Instagram;
import print.io.view.TextViewFontLight;

import unnamed.ConnectionErrorHandler;
import unnamed.DatabaseHelper;
import unnamed.DisplayHelper;
import unnamed.FacebookState;
import unnamed.ImageLoader;
import unnamed.LoadingDialog;
import unnamed.LoginCallback;
import unnamed.PhotobucketCallbacks;
import unnamed.PhotobucketHelper;
import unnamed.PicasaHelper;
import unnamed.ProductAdapter;
import unnamed.ResponseCallback;
import unnamed.RetryDialog;
import unnamed.RetryListener;
import unnamed.Tracker;

/**
 * Clicks from views wired to this activity as their OnClickListener reach onClick, which handles
 * only the back button and the two menu icons; the side-menu buttons call the public onClick…
 * methods directly.
 */
public class ActivitySideMenu extends SlidingFragmentActivity implements OnClickListener {

	/**
	 * True between onResume and onPause; finish and onBackPressed also clear it. Connection-error
	 * and retry dialogs are shown only while it is true, and dismissLoadingDialog dismisses only
	 * while it is true.
	 */
	protected boolean resumed = false;

	/**
	 * Static, so one switch covers every screen. It affects only the title-bar badge in
	 * updateCartBadge; the side-menu badge ignores it.
	 */
	private static boolean cartBadgeShown = true;

	/**
	 * Created lazily by getClosedListener and reused, so onResume sets the same instance on the
	 * sliding menu each time.
	 */
	private SlidingMenu.OnClosedListener closedListener;

	/**
	 * Used by openProductDetails and loadProductVariants. True means the intent was filled with
	 * the product data it needs; false means loading failed or was refused.
	 */
	public interface ResultCallback {
		void onResult(boolean result);
	}

	/**
	 * Set when a dismiss is requested while the activity is paused or no dialog is showing.
	 * onResume then retries the dismiss. showLoadingDialog clears it so an older deferred dismiss
	 * cannot hide a newly shown dialog.
	 */
	private volatile boolean pendingDismiss;
	/**
	 * Created once on first show. Its cancelable state and cancel listener are fixed at that
	 * moment; later calls to showLoadingDialog with a different listener do not change them.
	 */
	private LoadingDialog loadingDialog;

	/**
	 * Fetched from the system service in onCreate; it inflates the top buttons, info buttons and
	 * separators into the side menu.
	 */
	protected LayoutInflater inflater;
	/**
	 * Read in onCreate, onResume, loadCurrencies, loadCountry and setupPhotoSources. Left false,
	 * the default, the activity gets the dummy behind view and a disabled sliding menu.
	 */
	protected boolean sideMenuAllowed;
	// Price view, split over two lines for long prices
	TextView priceTextView;
	/**
	 * Found in onResume only when the side menu exists. The info handlers write a message into its
	 * help text view and show it; onClickOk hides it again.
	 */
	protected View informationView;

	/**
	 * Search field on the side menu itself. Its first typed character switches the menu to the
	 * product list and moves the text into searchInput.
	 */
	private EditText searchEditText;
	/**
	 * Adapter is set lazily by searchTextWatcher on the first search character, so it stays null
	 * until the user starts searching.
	 */
	private ListView sideMenuListView;

	/**
	 * Shows the x icon while a search is active and the search icon once the search text is
	 * cleared.
	 */
	private ImageView clearButton;
	private EditText searchInput;
	
	/**
	 * A quarter of the screen width, set in onCreate; passed to ImageLoader as the size for the
	 * country flag.
	 */
	private int thumbnailSize;

	/**
	 * Only the background refresh in loadCountryAndProducts calls this, and only when the freshly
	 * fetched feed differs from the cached one.
	 */
	public interface ProductsCallback {
		/**
		 * Called when background process of loading products from server has been completed.
		 *
		 * @param products List of products.
		 */
		void onProductsLoaded(ArrayList<Product> products);
	}

	/**
	 * Private and static and never reset to null in this class, so the background catalogue
	 * refresh starts at most once while the class stays loaded.
	 */
	private static Thread productSyncThread;
	/**
	 * Created only in setupPhotoSourceButton for the Facebook button, and only when an active
	 * session is already open. Each lifecycle method forwards to it only when it is non-null.
	 */
	protected UiLifecycleHelper facebookHelper;
	private ProductsCallback productsListener;

	/**
	 * Restored from preferences in onCreate, onResume and initTracker, and replaced by
	 * loadCountry. loadProductVariants and loadCountryAndProducts read its code for requests.
	 */
	protected Country country;
	/**
	 * Restored from preferences like country. It is set by loadCurrencies, by loadCountry, or from
	 * the country's own currency as a fallback. setPriceText and refreshCountryDisplay read its
	 * format string.
	 */
	protected Currency currency;

	/**
	 * Watches the side-menu search field. It acts only when the text becomes exactly one character
	 * long. A change that leaves the field longer, such as a paste of several characters, does not
	 * switch views.
	 */
	private TextWatcher searchTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			// Nothing happens before the catalogue is loaded, because the list adapter is built
			// from allProducts.
			if (allProducts != null) {
				if (s.length() == 1) {
					// show list view
					findViewById(R.id.scroll_view_side_menu).setVisibility(View.GONE);
					findViewById(R.id.layout_for_listview).setVisibility(View.VISIBLE);

					// The x icon tells the user that onClickClearText will cancel the search.
					clearButton.setImageResource(R.drawable.icon_x);

					// The adapter is built once and reused on later searches. Its filter narrows
					// the same product list.
					if (sideMenuListView.getAdapter() == null) {
						sideMenuListView.setAdapter(new ProductAdapter(ActivitySideMenu.this, allProducts, Color.WHITE));
					}

					// searchInput is cleared before clearTextWatcher is attached. If the watcher
					// were attached first, the empty text would trigger its reset branch, which
					// would switch the views back and detach it again.
					searchInput.setText("");
					searchInput.addTextChangedListener(clearTextWatcher);
					// Appending the character fires clearTextWatcher.onTextChanged, so the list is
					// filtered by the first character at once.
					searchInput.append(s.toString());
					searchInput.requestFocus();
				}
			}
		}
	};

	/**
	 * Attached to searchInput only while a search is active. Every text change re-filters the
	 * product list. Emptying the field ends the search.
	 */
	private TextWatcher clearTextWatcher = new TextWatcher() {

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The adapter check guards against a change that arrives before searchTextWatcher has
			// set up the list.
			if (sideMenuListView != null && sideMenuListView.getAdapter() != null) {
				((ProductAdapter) sideMenuListView.getAdapter()).getFilter().filter(s);
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		public void afterTextChanged(Editable s) {
			// Empty text restores the menu and detaches this watcher, so later edits do not filter
			// a hidden list.
			if (s.length() == 0) {
				clearButton.setImageResource(R.drawable.icon_search_b);
				searchInput.removeTextChangedListener(clearTextWatcher);
				// hide list view
				findViewById(R.id.scroll_view_side_menu).setVisibility(View.VISIBLE);
				findViewById(R.id.layout_for_listview).setVisibility(View.GONE);
				// Resetting the side-menu field to empty lets the next typed character, with
				// length 1 again, restart the search.
				searchEditText.setText("");
			}
		}
	};

	/**
	 * Setup the photo source side menu buttons depending on the photo sources the user has supplied in the setup
	 */
	private void setupPhotoSourceButton(TextView button, PhotoSource photoSource) {
		// Photo source buttons get fixed view ids (177 - 182)
		switch (photoSource) {
			case PICASA:
				// The click handlers decide between login and logout by comparing the button label
				// with the login string. The initial label therefore has to match the stored token
				// state set here.
				button.setId(180);

				// No stored token gives the login label and transparent icon; a token gives the
				// logout label and white icon. The same pattern repeats for each source below.
				if (PicasaHelper.getAccessToken(this) == null) {
					button.setText(R.string.login);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_picasa_transparent), null, null, null);
				} else {
					button.setText(R.string.logout);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_picasa_white), null, null, null);
				}

				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickLoginToPicasa(v);
					}
				});

				break;

			case INSTAGRAM:
				button.setId(177);

				if (Instagram.getAccessToken(this) == null) {
					button.setText(R.string.login);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_instagram_transparent), null, null, null);
				} else {
					button.setText(R.string.logout);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_instagram_white), null, null, null);
				}

				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickLoginToInstagram(v);
					}
				});

				break;

			case DROPBOX:
				button.setId(179);

				if (Dropbox.getAccessToken(this) == null) {
					button.setText(R.string.login);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_dropbox_transparent), null, null, null);
				} else {
					button.setText(R.string.logout);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_dropbox_white), null, null, null);
				}

				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickLoginToDropbox(v);
					}
				});

				break;

			case FLICKR:
				button.setId(181);

				if (Flickr.getAccessToken(this) == null) {
					button.setText(R.string.login);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_flickr_transparent), null, null, null);
				} else {
					button.setText(R.string.logout);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_flickr_white), null, null, null);
				}

				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickLoginToFlickr(v);
					}
				});

				break;

			case PHOTOBUCKET:
				button.setId(182);

				if (PhotobucketHelper.getAccessToken(this) == null) {
					button.setText(R.string.login);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_photobucket_transparent), null, null, null);
				} else {
					button.setText(R.string.logout);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_photobucket_white), null, null, null);
				}

				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickLoginToPhotobucket(v);
					}
				});

				break;

			case FACEBOOK:

				// The helper is created only for a session that is already open. Any exception
				// from the session check is printed and ignored, and the button is still set up.
				Session session = Session.getActiveSession();

				if (session != null) {
					try {
						if (session.isOpened()) {
							facebookHelper = new UiLifecycleHelper(this, null);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}



				// facebookSessionCallback and onClickLoginToFacebook look this button up again by
				// id 178, so the id must stay in step with them.
				button.setId(178);

				// The label reads the active session again. A missing or unopened session shows
				// login.
				if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened()) {
					button.setText(R.string.login);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_facebook_transparent), null, null, null);
				} else {
					button.setText(R.string.logout);
					button.setCompoundDrawablesWithIntrinsicBounds(getResources()
						.getDrawable(R.drawable.icon_facebook_white), null, null, null);

				}

				button.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickLoginToFacebook(v);
					}
				});

				break;

			// Any other source leaves the button as inflated. setupPhotoSources already drops
			// PHONE before calling this method.
			default:
				break;
		}
	}

	/**
	 * Flip login text.
	 *
	 * @param tvLogin TextView with login or logout text.
	 */
	private void toggleLoginLabel(TextViewFontLight tvLogin) {
		// Only an exact match with the login string flips to logout. Any other text, logout
		// included, becomes login.
		if (tvLogin.getText().equals(getResources().getString(R.string.login))) {
			tvLogin.setText(R.string.logout);
		} else {
			tvLogin.setText(R.string.login);
		}
	}

	/**
	 * Refresh country display.
	 */
	private void refreshCountryDisplay() {
		// The currency format holds the amount placeholder "{1}". Removing it leaves the symbol,
		// so a format such as "€{1}" shows "€".
		if (currency != null) {
			((TextView) findViewById(R.id.text_view_change_currency)).setText(currency.getFormat().replace("{1}", ""));
		}

		// Load flag
		MyImageView imageViewFlag = (MyImageView) findViewById(R.id.image_view_country);
		if (country != null) {
			// The flag is loaded only once a country is known. The placeholder is shown while the
			// image loads.
			ImageLoader.loadImage(this, country.getFlagUrl(), imageViewFlag, R.drawable.placeholder_flag, thumbnailSize, null);
		}
	}

	/**
	 * Static list from the last valid currencies response, shared by every screen.
	 */
	protected static ArrayList<Currency> currencies;

	/**
	 * Blocks the calling thread until the request thread ends. It returns true when a currency
	 * matched PIO's code and was selected; false when none matched, the request failed or the wait
	 * was interrupted.
	 */
	private boolean loadCurrencies() {
		// The response fields are read after join returns, so the result reflects whatever the
		// callback stored before the request thread ended.
		Thread t = RestClient.getAllCurrencies(this, getLanguage(), new ResponseCallback<ArrayList<Currency>>() {

			@Override
			public void onResponse(boolean success, boolean valid, int errorType, ArrayList<Currency> data) {
				// An invalid response leaves currencies and currency untouched. The return value
				// then depends only on the currency already selected.
				if (!valid) {
					return;
				}
				currencies = data;
				// The first currency whose code matches PIO's code, ignoring case, is selected and
				// saved. The flag and symbol are refreshed on the UI thread, because this callback
				// is not assumed to run there.
				for (Currency curr : currencies) {
					if (curr.getCode().equalsIgnoreCase(PIO.getCurrencyCode())) {
						currency = curr;
						saveCurrency();
						if (sideMenuAllowed && PIO.isSideMenuEnabled()) {
							ActivitySideMenu.this.runOnUiThread(new Runnable() {

								public void run() {
									refreshCountryDisplay();
								}

							});
						}

						break;
					}
				}

			}
		});
		t.start();
		try {
			t.join();
			// The result compares the current currency with PIO's code. For example, if currency
			// is already "USD" and PIO asks for "usd", the method returns true even when the
			// request returned nothing valid.
			return currency != null && currency.getCode().equalsIgnoreCase(PIO.getCurrencyCode());
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		return false;
	}

	protected static boolean isCartBadgeShown() {
		return cartBadgeShown;
	}

	public void showLoadingDialog(final OnCancelListener cancelListener) {
		// Synchronized with dismissLoadingDialog on the activity, so a show and a dismiss from
		// different threads cannot interleave on pendingDismiss.
		synchronized (this) {
			pendingDismiss = false;

			if (loadingDialog == null) {
				loadingDialog = new LoadingDialog(this);

				// A cancel listener makes the dialog cancelable; without one the user cannot back
				// out of it.
				if (cancelListener != null) {
					loadingDialog.setCancelable(true);
					loadingDialog.setOnCancelListener(cancelListener);
				} else {
					loadingDialog.setCancelable(false);
				}
			}
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}
	}

	/**
	 * Static caches shared by every subclass instance. countries holds the last valid countries
	 * response.
	 */
	protected static ArrayList<Country> countries;
	/**
	 * Read in onResume. A price without error where a coupon applied sets the cart's discount.
	 */
	protected static OrderPriceResult lastOrderPrice;

	/**
	 * Cleared alongside allProducts whenever the country or currency changes, since its prices
	 * would be stale.
	 */
	protected static ArrayList<Product> searchResultProducts;
	protected static ArrayList<ProductCategory> productCategories;

	/**
	 * Null means "not loaded". loadCountryAndProducts reloads while it is null, and country or
	 * currency changes set it to null to force a reload.
	 */
	protected static ArrayList<Product> allProducts;

	/**
	 * Call product details activity with specified product ID from PIO object
	 *
	 * @param i        - Intent with set flags already
	 * @param listener - Callback notified with the result
	 */
	protected void openProductDetails(final Intent i, final ResultCallback listener) {

		// -1 means the host app asked for no particular product. The listener gets true and the
		// intent is left as it is. Product rows clicked in the side-menu search set this value.
		if (PIO.getProductIdFromApp() == -1) {
			listener.onResult(true);
			return;
		}


		String countryCode = PIO.getCountryCode();
		// Blocks until the country, currency and products are loaded, so callers must run this off
		// the UI thread. The UI work below is posted with runOnUiThread.
		loadCountryAndProducts(countryCode);

		// Find chosen product
		Product product = null;

		// Linear search by id. allProducts can still be null if loading failed, in which case no
		// product is found.
		for (int j = 0; allProducts != null && j < allProducts.size(); j++) {
			Product p = allProducts.get(j);
			if (p.getId() == PIO.getProductIdFromApp()) {
				product = p;
				break;
			}
		}

		// Load product details of the product found by the product id from PIO
		if (product != null) {
			i.putExtra("product", product);
			loadProductVariants(product, i, listener);
		} else {
			// When no product matches, the dialog is dismissed, a toast is shown and the activity
			// finishes. The listener is not called on this path.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					dismissLoadingDialog();
					Toast.makeText(ActivitySideMenu.this, "Server has not returned data for this product", Toast.LENGTH_SHORT).show();
					finish();
				}
			});
		}
	}

	/**
	 * Remove products that are not supported by the SDK from the products list
	 *
	 * @param p - all products from server
	 */
	protected void removeUnavailableProducts(ArrayList<Product> p) {
		// Filters the list in place. After each removal the index steps back by one so the element
		// that shifted into that slot is checked too.
		for (int i = 0; i < p.size(); i++) {
			Product product = p.get(i);

			// With coming-soon products hidden, any coming-soon product is removed, supported or
			// not.
			if (PIO.isHideComingSoonProducts()) {
				if (product.isComingSoon()) {
					p.remove(i);
					i--;
					continue;
				}
			}

			// Live and live-testing apps keep only ids in SUPPORTED_PRODUCTS. An unsupported
			// product survives only when it is coming soon and coming-soon products are shown. For
			// example, with hiding off, an unsupported coming-soon product stays, while an
			// unsupported ordinary one is removed.
			if (PIO.isLiveApplication() || PIO.isLiveTestingApplication()) {
				if (!Constants.SUPPORTED_PRODUCTS.contains(product.getId())) {
					if (PIO.isHideComingSoonProducts() || !product.isComingSoon()) {
						p.remove(i);
						i--;
						continue;
					}
				}
			}
		}
	}

	/**
	 * Set listener for the background products sync
	 *
	 * @param listener - called when background synchronization is complete
	 */
	public void setProductsListener(ProductsCallback listener) {
		// The listener is only ever called from the background refresh thread, not on the UI
		// thread.
		this.productsListener = listener;
	}

	/**
	 * Load product variants of product
	 *
	 * @param product  - Product clicked from list
	 * @param intent   - Intent that receives the loaded data
	 * @param listener - Callback notified with the result
	 * @throws IllegalArgumentException if listener is null
	 */
	protected void loadProductVariants(final Product product, final Intent intent, final ResultCallback listener) throws IllegalArgumentException {
		// Checked up front because every outcome below, success, failure and exception, reports
		// through the listener.
		if (listener == null) {
			throw new IllegalArgumentException("You must set listener for this method");
		}

		try {
			// Needs country and currency to be set. If either is null, the NullPointerException
			// lands in the catch below and the listener gets false.
			Thread t = RestClient.getProductVariants(this, product.getId(), country.getCode(), currency.getCode(), getLanguage(), new ResponseCallback<ProductVariants>() {

				@Override
				public void onResponse(boolean success, boolean valid, int errorType, final ProductVariants data) {
					if (success) {
						// Process variants
						if (valid) {
							ProductVariants productVariants = data;

							// These five product ids skip variant selection. The first variant is
							// taken, and its build info is fetched to make a ready customize
							// entry.
							if (product.getId() == ProductIds.STICKERBOOKS || product.getId() == ProductIds.MINIBOOKS || product
								.getId() == ProductIds.TINYBOOKS || product.getId() == ProductIds.METAL_MAGNETS
								|| product.getId() == ProductIds.COASTERS) {
								// Load build info of the first variant and pass it on as customize product
								ProductVariant variant = productVariants.getProductVariants().get(0);

								// A second request is started and joined inside the first
								// callback, so the caller stays blocked until both have finished.
								Thread innerThread = RestClient.getProductBuildInfo(ActivitySideMenu.this, variant
									.getSku(), getLanguage(), new ResponseCallback<ProductBuildInfoResponse>() {

									@Override
									public void onResponse(boolean success, boolean valid, int errorType,
												  ProductBuildInfoResponse data) {
										// Without build info no page is built, and the listener
										// hears false below.
										if (!valid) {
											return;
										}
										// Only the first option and its first space are used.
										ProductBuildOption opt = data.getOptions().get(0);
										ProductBuildInfoSpace space = opt.getProductBuildInfoSpaces().get(0);

										ProductBuildInfo designInfo = null, imageInfo = null;
										ArrayList<ProductBuildInfo> builds = space.getProductBuildInfos();
										// If a type appears more than once, the last DESIGN and
										// the last IMAGE entries win.
										for (int i = 0; i < builds.size(); i++) {
											if (builds.get(i).getType() == ProductBuildInfoType.DESIGN) {
												designInfo = builds.get(i);
											} else if (builds.get(i).getType() == ProductBuildInfoType.IMAGE) {
												imageInfo = builds.get(i);
											}
										}

										// The capacity is the variant's page count, but only one
										// entry is added: the design's size and overlay with the
										// image and design infos.
										ArrayList<CustomizeProduct> array = new ArrayList<CustomizeProduct>(variant
											.getPagesCount());
										array.add(new CustomizeProduct("ID", designInfo.getWidth(), designInfo
											.getHeight(), designInfo.getOverlayImageUrl(), imageInfo, designInfo));

										intent.putExtra("product_variant", variant);
										intent.putExtra("customize_products_parcelable_array", array);
									}
								});
								innerThread.start();
								try {
									innerThread.join();
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
								// The extra is present only if the inner callback got valid build
								// info and filled the intent. Otherwise the listener hears false
								// and the true result below is never reached.
								if (!intent.hasExtra("customize_products_parcelable_array")) {
									listener.onResult(false);
									return;
								}
							} else {
								// Pass variants and options on to product details

								ArrayList<ProductVariant> productVariantsArray = productVariants.getProductVariants();

								ArrayList<? extends Parcelable> productOptionsArray = productVariants.getProductOptions();

								// These three products also skip selection. The intent gets the
								// first variant and its price instead of the full variant and
								// option lists.
								if (product.getId() == ProductIds.SHOWER_CURTAINS || product.getId() == ProductIds.BEACH_BAGS || product.getId() == ProductIds.MOUSEPADS) {

									intent.putExtra("product_variant", productVariantsArray.get(0));
									intent.putExtra("selected_canvas_price", productVariantsArray.get(0).getPriceInfo().getPrice());
								} else {
									intent.putParcelableArrayListExtra("product_variants_parcelable_array", productVariantsArray);
									intent.putParcelableArrayListExtra("product_options_parcelable_array", productOptionsArray);
								}
							}

							// Reached for every valid response that is not stopped by the
							// build-info check above.
							listener.onResult(true);
						} else {
							// A successful call with an invalid response reports false and offers
							// no retry.
							listener.onResult(false);
						}
					} else {
						// On a failed request the listener hears false first, then a retry dialog
						// appears. A retry reruns the whole method on a new thread with the same
						// listener, which may therefore be called again. Cancel finishes the
						// activity.
						listener.onResult(false);
						new RetryDialog(new RetryListener() {
							@Override
							public void onRetry() {
								showCancelableLoadingDialog();
								new Thread() {
									@Override
									public void run() {
										ActivitySideMenu.this.loadProductVariants(product, intent, listener);
									}
								}.start();
							}

							@Override
							public void onCancel() {
								finish();
							}
						}).show(getSupportFragmentManager(), null);
					}
				}
			});
			t.start();
			// Blocks the caller until the response has been handled.
			t.join();
		} catch (Exception e) {
			// Any exception, such as a missing country or currency, an empty variant list or an
			// interrupted join, is printed and reported as false.
			e.printStackTrace();
			listener.onResult(false);
			return;
		}
	}

	/**
	 * Save currency to app preferences
	 */
	protected void saveCurrency() {
		// Stored as currency.toString(), which onCreate and onResume parse back with
		// Currency.fromJsonString. commit writes synchronously before the method returns.
		getAppPreferences().edit().putString("currency", currency.toString()).commit();
	}

	/**
	 * Load the country and currency set in PIO if they differ from the selected ones, then load the products
	 * (from cache if available, refreshing the cache in the background) and their categories.
	 *
	 * @param countryCode country code to select
	 */
	protected void loadCountryAndProducts(final String countryCode) {
		// True when a code is given and either no country is selected or the selected one differs,
		// ignoring case. Selected "US" with code "us" gives false; a null code always gives false.
		boolean loadCountries = (countryCode != null && country == null) || (countryCode != null && country != null && !country.getCode()
			.equalsIgnoreCase(countryCode));

		if (country != null) {
			// Logs the decision inputs through ConnectionErrorHandler.log.
			ConnectionErrorHandler.log("selectedCountry" + ":" + country.getCode());
		} else {
			ConnectionErrorHandler.log("selectedCountry" + ":" + country);
		}

		ConnectionErrorHandler.log("countryCode" + ":" + countryCode);
		ConnectionErrorHandler.log("loadCountries" + ":" + loadCountries);

		// Same rule for the currency, against PIO's currency code. A null PIO code never asks for
		// a currency load.
		boolean loadCurrency = (currency == null && PIO.getCurrencyCode() != null) || (currency != null && PIO
			.getCurrencyCode() != null && !currency.getCode().equalsIgnoreCase(PIO.getCurrencyCode()));

		if (currency != null) {
			ConnectionErrorHandler.log("currency" + ":" + currency.getCode());
		} else {
			ConnectionErrorHandler.log("currency" + ":" + currency);
		}

		ConnectionErrorHandler.log("PIO.getCurrencyCode()" + ":" + PIO.getCurrencyCode());
		ConnectionErrorHandler.log("loadCurrency" + ":" + loadCurrency);

		// Load country if not done already
		if (allProducts == null || loadCountries || loadCurrency) {
			// A country change handles the currency inside loadCountry. A currency-only change
			// clears the caches only if loadCurrencies found PIO's currency; otherwise the old
			// product cache stays.
			if (loadCountries) {
				loadCountry(countryCode, loadCurrency);
			} else if (loadCurrency && loadCurrencies()) {
				// Prices depend on the currency, so the cached products are cleared
				searchResultProducts = null;
				allProducts = null;
				getAppPreferences().edit().putString("products_all", "").commit();
			}

			ConnectionErrorHandler.log("COUNTRY AFTER");

			// Load products
			if (country != null) {
				// With no currency stored, the country's own is used, as in loadCountry
				if (currency == null) {
					currency = country.getCurrency();
					saveCurrency();
				}

				// Try loading cached products
				final String productsJson = getAppPreferences().getString("products_all", "");
				boolean cached;

				if (productsJson.equals("")) { // Load fresh products
					cached = false;

					// Blocking fresh download. On a valid response, the raw feed text that
					// RestClient leaves in allProductsFeedString is stored as the new cache and
					// then cleared.
					Thread t = RestClient.getAllProducts(ActivitySideMenu.this, country.getCode(), currency
						.getCode(), getLanguage(), new ResponseCallback<ArrayList<Product>>() {

						@Override
						public void onResponse(boolean success, boolean valid, int errorType, ArrayList<Product> data) {
							if (success) {
								if (valid) {
									allProducts = data;
									getAppPreferences().edit().putString("products_all", RestClient.allProductsFeedString).commit();
									RestClient.allProductsFeedString = null;
								}
							} else {
								// Inform the user about the connection error
								if (resumed) {
									ConnectionErrorHandler.showConnectionError(ActivitySideMenu.this);
									new RetryDialog(new RetryListener() {
										@Override
										public void onRetry() {
											showCancelableLoadingDialog();
											new Thread() {
												@Override
												public void run() {
													// The retry runs the whole method again on a new
													// thread, since it blocks.
													loadCountryAndProducts(countryCode);
												}
											}.start();
										}

										@Override
										public void onCancel() {
											finish();
										}
									}).show(getSupportFragmentManager(), null);
									return;
								}
							}
						}
					});
					t.start();
					try {
						t.join();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} else { // Load cached data
					cached = true;
					try {
						// The cached feed is a JSON object with a "Products" array. Entries that
						// are not objects are skipped, and a missing array gives an empty list.
						JSONObject productsObject = new JSONObject(productsJson);
						ArrayList<Product> products = new ArrayList<Product>();
						if (productsObject != null) {
							JSONArray productsArray = productsObject.optJSONArray("Products");
							if (productsArray != null) {
								int length = productsArray.length();
								for (int i = 0; i < length; i++) {
									JSONObject productObject = productsArray.optJSONObject(i);
									if (productObject != null) {
										products.add(new Product(productObject));
									}
								}
							}
						}
						allProducts = products;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Nothing to process if the products could not be loaded
				if (allProducts == null) {
					return;
				}

				// Remove products that cannot be shown due to settings
				removeUnavailableProducts(allProducts);

				// Divide categories from all products
				productCategories = new ArrayList<ProductCategory>();
				for (int i = 0; i < allProducts.size(); i++) {
					Product p = allProducts.get(i);
					if (!p.getCategoryArray().isEmpty()) {
						boolean added = false;
						for (int j = 0; j < productCategories.size() && !added; j++) {
							if (p.getCategoryArray().get(0).getId() == productCategories.get(j).getId()) {
								added = true;
							}
						}
						if (!added) {
							productCategories.add(new ProductCategory(p.getCategoryArray().get(0).getId(), p
								.getCategoryArray().get(0).getName()));
						}
					}
				}

				Collections.sort(productCategories, new Comparator<ProductCategory>() {
					@Override
					public int compare(ProductCategory lhs, ProductCategory rhs) {
						// Never returns 0. That is harmless here because ids are already unique
						// after the loop above.
						return lhs.getId() >= rhs.getId() ? 1 : -1;
					}
				});

				// Add the "All" category when there are products
				if (!allProducts.isEmpty()) {
					// Appended after the sort, so "All" is always the last category.
					ProductCategory allCat = new ProductCategory(9, getResources().getString(R.string.all));
					productCategories.add(allCat);
				}

				// Refresh the cached products in the background
				if (productSyncThread == null && cached) {
					productSyncThread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Reads country and currency when the thread runs, not when it was
							// created.
							Thread t = RestClient.getAllProducts(ActivitySideMenu.this, country
								.getCode(), currency.getCode(), getLanguage(), new ResponseCallback<ArrayList<Product>>() {

								@Override
								public void onResponse(boolean success, boolean valid, int errorType, ArrayList<Product> data) {
									if (success) {
										if (valid) {
											// An unchanged feed is ignored. A changed feed
											// replaces the stored cache, and the new list goes to
											// productsListener; allProducts itself is not replaced
											// here.
											if (!productsJson.equals(RestClient.allProductsFeedString)) {
												getAppPreferences().edit().putString("products_all", RestClient
													.allProductsFeedString).commit();
												if (productsListener != null) {
													productsListener.onProductsLoaded(data);
												}
												RestClient.allProductsFeedString = null;
											}
										}
									} else {
										// Inform the user about the connection error
										if (resumed) {
											// Only the connection error toast is shown here, with
											// no retry dialog, since the cached products are
											// already in use.
											ConnectionErrorHandler.showConnectionError(ActivitySideMenu.this);
											return;
										}
									}
								}
							});
							t.start();
							try {
								t.join();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
					productSyncThread.start();
				}
			}
		}
	}

	/**
	 * Show the price, split over two lines if it is long.
	 *
	 * @param price formatted price
	 */
	public void setPriceText(String price) {
		// Prices longer than six characters are split at the placeholder's position in the
		// currency format, and the text size drops to 15dip. For example, with format "${1}",
		// "$1,234.56" gives "$" and "1,234.56". The comma is dropped to give "1234.56", and the
		// final text is "$\n1234.56".
		if (price.length() > 6) {
			String currencyPart = price.substring(0, currency.getFormat().indexOf("{1}"));
			String amountPart = price.substring(currency.getFormat().indexOf("{1}"));
			if (amountPart.contains(",")) {
				String[] parts = amountPart.split(",");
				amountPart = parts[0] + parts[1];
			}
			price = currencyPart + "\n" + amountPart;
			priceTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15.0F);
		}
		priceTextView.setText(price);
	}

	/**
	 * Load all countries and select the one with the given code.
	 *
	 * @param countryCode code of the country to select
	 * @param loadCurrency true to load the currency set in PIO
	 */
	private boolean loadCountry(final String countryCode, final boolean loadCurrency) {

		// Get all countries
		Thread t = RestClient.getAllCountries(this, getLanguage(), new ResponseCallback<ArrayList<Country>>() {
			@Override
			public void onResponse(boolean success, boolean valid, int errorType, ArrayList<Country> data) {
				// An invalid response changes nothing, and the current country stays selected.
				if (!valid) {
					return;
				}

				countries = data;

				// The first country whose code matches, ignoring case, is selected. No match
				// leaves country unchanged.
				for (Country priceCountry : countries) {
					if (priceCountry.getCode().equalsIgnoreCase(countryCode)) {
						ConnectionErrorHandler.log("COUNTRY WITH CODE: " + priceCountry.getCode() + " FOUND!");

						// Country for Products
						country = priceCountry;
						saveCountry();
						// Load the currency set in PIO, fall back to the country's currency
						if (loadCurrency) {
							if (!loadCurrencies()) {
								currency = country.getCurrency();
								saveCurrency();
							}
						} else {
							currency = country.getCurrency();
							saveCurrency();
						}

						// Clear cached products, the saved feed too: it holds the old country's
						// products and prices, as on the country and currency screens
						searchResultProducts = null;
						allProducts = null;
						getAppPreferences().edit().putString("products_all", "").commit();

						// The display refresh is posted to the UI thread because this callback is
						// not assumed to run there.
						if (sideMenuAllowed && PIO.isSideMenuEnabled()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									refreshCountryDisplay();
								}
							});
						}
						break;
					}
				}

			}
		});
		t.start();
		try {
			t.join();
			return true;
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			return false;
		}
	}

	/**
	 * Save country to app preferences. Save works if country has valid entry.
	 */
	protected void saveCountry() {
		// A null country saves nothing.
		if (country != null) {
			getAppPreferences().edit().putString("country", country.toString()).commit();

			// In this mode the PIO country code is cleared after saving. A later
			// loadCountryAndProducts with PIO's code then sees null and does not reload countries.
			if (PIO.isCountryOnFeaturedProducts()) {
				PIO.setCountryCode(null);
			}
		}
	}

	/**
	 * App preferences shared between all activity's that extend ActivitySideMenu.
	 *
	 * @return the app preferences
	 */
	public SharedPreferences getAppPreferences() {
		// Every subclass reads and writes the same preferences, so a selection saved on one screen
		// is seen by the next.
		return DisplayHelper.getPreferences(this);
	}

	/**
	 * Show loading dialog with onCancelListener to finish Activity on cancel when user clicks on option to go back
	 */
	public void showCancelableLoadingDialog() {
		synchronized (this) {
			// Cancelling the dialog finishes the activity. As with showLoadingDialog, the listener
			// applies only if the dialog has not been created yet.
			showLoadingDialog(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful result from the country or currency screen toggles the side menu. All other
		// results go to Facebook.
		if (requestCode == Constants.REQUEST_CODE_CHANGE_COUNTRY || requestCode == Constants.REQUEST_CODE_CHANGE_CURRENCY) {
			if (resultCode == Activity.RESULT_OK) {
				// A successful country or currency change closes or opens the menu again with
				// toggle.
				toggle();
			}
		} else {
			Session session = Session.getActiveSession();

			if (session != null) {
				// Facebook login activities return here. Both the session and the helper get the
				// result when they exist.
				session.onActivityResult(this, requestCode, resultCode, data);
			}

			if (facebookHelper != null) {
				facebookHelper.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public void finish() {
		// Cleared before super.finish, so callbacks that arrive while the activity closes show no
		// error or retry dialogs.
		resumed = false;

		super.finish();
	}

	@Override
	public void onBackPressed() {
		resumed = false;

		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();

		// Both menu icons lead to onClickMenu, which toggles only when the side menu is enabled.
		if (id == R.id.layout_back_button) {
			onBackPressed();
		} else if (id == R.id.imageview_menu) {
			onClickMenu(v);
		} else if (id == R.id.imageview_menu_right) {
			onClickMenu(v);
		}
	}

	public void onClickAboutPartner(View v) {
		startActivity(new Intent(this, ActivityAbout.class));
	}

	public void onClickChangeCountry(View v) {
		Intent intent = new Intent(this, ActivityCountry.class);
		// The result comes back in onActivityResult with this request code.
		startActivityForResult(intent, Constants.REQUEST_CODE_CHANGE_COUNTRY);
	}

	public void onClickChangeCurrency(View v) {
		Intent intent = new Intent(this, ActivityCurrency.class);
		startActivityForResult(intent, Constants.REQUEST_CODE_CHANGE_CURRENCY);
	}

	public void onClickChangeLanguage(View v) {
		((TextView) informationView.findViewById(R.id.textview_help)).setText(R.string.coming_soon);
		// Uses the information overlay as a placeholder with the coming-soon text.
		informationView.setVisibility(View.VISIBLE);
	}

	public void onClickClearText(View v) {
		// Clearing searchInput while clearTextWatcher is attached fires its empty-text branch,
		// which restores the menu view and resets the icon.
		if (searchEditText != null) {
			searchEditText.setText("");
			searchInput.setText("");
			searchInput.removeTextChangedListener(clearTextWatcher);
		}
	}

	public void onClickEmailSupport(View v) {
		toggle();

		// The mailto URI carries the support address from PIO, and the subject comes from a string
		// resource.
		Intent supportIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", PIO.getSupportEmail(), null));
		supportIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_support));
		startActivity(Intent.createChooser(supportIntent, getString(R.string.email_support)));
	}

	public void onClickExitSDK(View v) {
		final String hostAppActivity = PIO.getHostAppActivity();
		if (hostAppActivity != null) {
			final Intent intent = new Intent();

			// The package is everything before the last dot of the class name, so
			// "com.example.app.MainActivity" gives "com.example.app".
			final String packageName = hostAppActivity.substring(0, hostAppActivity.lastIndexOf("."));

			intent.setComponent(new ComponentName(packageName, hostAppActivity));

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			// The host app receives the names of the products in the cart, one per cart item,
			// under "ShoppingCartItems".
			ArrayList<String> items = new ArrayList<String>();

			for (CartItem item : getShoppingCart().getItems()) {
				items.add(item.getProductName());
			}

			intent.putStringArrayListExtra("ShoppingCartItems", items);

			startActivity(intent);

		} else {
			// The exit button cannot work without a host activity, so a missing one throws instead
			// of silently doing nothing.
			throw new RuntimeException("HostAppActivity not set. Set host app activity using PIO.setHostAppActivity() method to be able to use EXIT button.");
		}
	}

	public void onClickFeaturedProducts(View v) {
		toggle();

		// Change only if showing All categories at the moment
		if (this instanceof ActivityFeaturedProducts) {
			if (!((ActivityFeaturedProducts) this).isShowingFeaturedProducts()) {
				((ActivityFeaturedProducts) this).onClickToggleFeaturedAllProducts(null);
			}
		} else {
			Intent intent = new Intent(this, ActivityFeaturedProducts.class);
			// CLEAR_TOP with SINGLE_TOP brings back an existing featured-products screen instead
			// of stacking a new one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
	}

	public void onClickGeneralHelp(View v) {
		toggle();
		startActivity(new Intent(this, ActivityHelp.class));
	}

	public void onClickHelp(View v) {
		Log.d("SIDE MENU", "onClickHelpOld");
		// Shows the help overlay; onClickOk hides it.
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	public void onClickHowItWorks(View v) {
		startActivity(new Intent(this, ActivityHowItWorks.class));
	}

	public void onClickLike(View v) {
		// Opens the page URL from PIO in whatever app handles ACTION_VIEW.
		final String facebookPageUrl = PIO.getFacebookPageUrl();
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookPageUrl)));
	}

	/**
	 * Login/logout button in side menu.
	 *
	 * @param v Button.
	 */
	public void onClickLoginToDropbox(final View v) {

		TextViewFontLight button = (TextViewFontLight) v;
		// The button's own label chooses the action. Login is asynchronous and flips the label and
		// icon only on success; logout updates them at once.
		if (button.getText().equals(getResources().getString(R.string.login))) {
			Dropbox.login(this, new LoginCallback() {

				@Override
				public void onLoginResult(boolean success, String error) {
					if (success) {
						DisplayHelper.showMessage(ActivitySideMenu.this, getString(R.string.success_login_dropbox), null, null);
						toggleLoginLabel((TextViewFontLight) v);
						((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.icon_dropbox_white), null, null, null);
					} else {
						DisplayHelper.showMessage(ActivitySideMenu.this, error, null, null);
					}

				}
			});
		} else {
			Dropbox.logout(this);
			toggleLoginLabel((TextViewFontLight) v);
			((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.icon_dropbox_transparent), null, null, null);
		}
	}

	/**
	 * Reacts to Facebook session changes and finds the Facebook button by its fixed id 178. An
	 * opened session needs the "user_photos" permission to count as logged in.
	 */
	Session.StatusCallback facebookSessionCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			TextViewFontLight button = (TextViewFontLight) ActivitySideMenu.this.findViewById(178);

			if (session.isOpened()) {
				try {
					if (session.getPermissions().contains("user_photos")) {
						button.setText(R.string.logout);
						button.setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.icon_facebook_white), null, null, null);
					} else {
						// The permissions are requested once per login click, because
						// onClickLoginToFacebook resets the counter. If the session opens again
						// without them, it is closed and cleared, and the failure is logged.
						if (FacebookState.permissionRequests < 1) {
							FacebookState.permissionRequests++;

							List<String> permissions = new ArrayList<String>();
							permissions.add("public_profile");
							permissions.add("user_friends");
							permissions.add("user_photos");
							permissions.add("read_friendlists");

							Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(ActivitySideMenu.this, permissions);
							session.requestNewReadPermissions(newPermissionsRequest);
						} else {
							session.closeAndClearTokenInformation();
							ConnectionErrorHandler.logError("Facebook", "Too many failed attempts");
						}
					}
				} catch (FacebookException e) {
					e.printStackTrace();

					// On a Facebook error the click handler runs again with the button, following
					// whatever its current label says.
					onClickLoginToFacebook(button);
				}
			} else {
				button.setText(R.string.login);
				button.setCompoundDrawablesWithIntrinsicBounds(getResources()
					.getDrawable(R.drawable.icon_facebook_transparent), null, null, null);
			}
		}
	};

	/**
	 * Login/logout button in side menu.
	 */
	public void onClickLoginToFacebook(View v) {
		// Resetting the counter lets the session callback ask for permissions once during this
		// login.
		FacebookState.permissionRequests = 0;

		TextViewFontLight button = (TextViewFontLight) v;
		if (button.getText().equals(getResources().getString(R.string.login))) {
			// Opens the active session with the login UI allowed; progress is reported through
			// facebookSessionCallback.
			Session.openActiveSession(this, true, facebookSessionCallback);
		} else {
			Session session = Session.getActiveSession();

			// Logging out closes any open session and clears its token. With no active session, a
			// new one is created just to clear stored token information.
			if (session != null) {
				if (!session.isClosed()) {
					session.close();
					session.closeAndClearTokenInformation();
				}
			} else {
				session = new Session(this);
				Session.setActiveSession(session);
				session.close();
				session.closeAndClearTokenInformation();
			}

			// No active session is left, so setupPhotoSourceButton later shows the login state.
			Session.setActiveSession(null);

			TextViewFontLight b = (TextViewFontLight) findViewById(178);
			b.setText(R.string.login);
			b.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.icon_facebook_transparent), null, null, null);
		}
	}

	/**
	 * Login/logout button in side menu.
	 *
	 * @param v Button.
	 */
	public void onClickLoginToFlickr(final View v) {

		TextViewFontLight button = (TextViewFontLight) v;
		if (button.getText().equals(getResources().getString(R.string.login))) {
			Flickr.login(this, new LoginCallback() {

				@Override
				public void onLoginResult(boolean success, String error) {
					if (success) {
						DisplayHelper.showMessage(ActivitySideMenu.this, getString(R.string.success_login_flickr), null, null);
						toggleLoginLabel((TextViewFontLight) v);
						((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.icon_flickr_white), null, null, null);
					} else {
						DisplayHelper.showMessage(ActivitySideMenu.this, error, null, null);
					}
				}

			});
		} else {
			Flickr.logout(this);
			toggleLoginLabel((TextViewFontLight) v);
			((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.icon_flickr_transparent), null, null, null);
		}
	}

	/**
	 * Login/logout button in side menu.
	 *
	 * @param v Button.
	 */
	public void onClickLoginToInstagram(final View v) {

		TextViewFontLight button = (TextViewFontLight) v;
		if (button.getText().equals(getResources().getString(R.string.login))) {
			Instagram.login(this, new LoginCallback() {

				@Override
				public void onLoginResult(boolean success, String error) {
					if (success) {
						DisplayHelper.showMessage(ActivitySideMenu.this, getString(R.string.success_login_instagram), null, null);
						toggleLoginLabel((TextViewFontLight) v);
						((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.icon_instagram_white), null, null, null);
					} else {
						DisplayHelper.showMessage(ActivitySideMenu.this, error, null, null);
					}

				}
			});
		} else {
			Instagram.logout(this);
			toggleLoginLabel((TextViewFontLight) v);
			((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.icon_instagram_transparent), null, null, null);
		}
	}

	/**
	 * Login/logout button in side menu.
	 *
	 * @param v Button.
	 */
	public void onClickLoginToPhotobucket(final View v) {

		TextViewFontLight button = (TextViewFontLight) v;
		if (button.getText().equals(getResources().getString(R.string.login))) {
			PhotobucketHelper.login(this, new PhotobucketCallbacks.LoginListener() {
				@Override
				public void onLoginResult(final boolean success, final String error) {
					// Photobucket's result is posted to the UI thread before the label and icon
					// are touched.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (success) {
								DisplayHelper.showMessage(ActivitySideMenu.this, getString(R.string.success_login_photobucket), null, null);
								toggleLoginLabel((TextViewFontLight) v);
								((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
									.getDrawable(R.drawable.icon_photobucket_white), null, null, null);
							} else {
								DisplayHelper.showMessage(ActivitySideMenu.this, error, null, null);
							}
						}
					});
				}
			});
		} else {
			PhotobucketHelper.logout(this);
			toggleLoginLabel((TextViewFontLight) v);
			((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.icon_photobucket_transparent), null, null, null);
		}
	}

	/**
	 * Login/logout button in side menu.
	 *
	 * @param v Button.
	 */
	public void onClickLoginToPicasa(final View v) {

		TextViewFontLight button = (TextViewFontLight) v;
		if (button.getText().equals(getResources().getString(R.string.login))) {
			PicasaHelper.login(this, new LoginCallback() {

				@Override
				public void onLoginResult(boolean success, String error) {
					if (success) {
						DisplayHelper.showMessage(ActivitySideMenu.this, getString(R.string.success_login_picasa), null, null);
						toggleLoginLabel((TextViewFontLight) v);
						((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
							.getDrawable(R.drawable.icon_picasa_white), null, null, null);
					} else {
						DisplayHelper.showMessage(ActivitySideMenu.this, error, null, null);
					}
				}
			});
		} else {
			PicasaHelper.logout(this);
			toggleLoginLabel((TextViewFontLight) v);
			((TextViewFontLight) v).setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.icon_picasa_transparent), null, null, null);
		}
	}

	public void onClickLoginToPinterest(View v) {
		Log.d("SIDE MENU", "onClickLoginToPinterest");
	}

	public void onClickMenu(View v) {
		// When the side menu is disabled, the menu icons do nothing.
		if (PIO.isSideMenuEnabled()) {
			toggle();
		}
	}

	public void onClickOk(View v) {
		// Each view is checked first because not every screen's layout contains the help views or
		// the information view.
		if (findViewById(R.id.textview_help) != null) {
			((TextView) findViewById(R.id.textview_help)).setText(getString(R.string.help_text));
		}
		if (findViewById(R.id.item_help) != null) {
			findViewById(R.id.item_help).setVisibility(View.GONE);
		}
		if (informationView != null) {
			informationView.setVisibility(View.GONE);
		}
	}

	public void onClickPastOrders(View v) {
		((TextView) informationView.findViewById(R.id.textview_help)).setText(R.string.support_text);
		// Shows the support text in the information overlay.
		informationView.setVisibility(View.VISIBLE);
	}

	public void onClickPricingChart(View v) {
		((TextView) informationView.findViewById(R.id.textview_help)).setText(R.string.coming_soon);
		informationView.setVisibility(View.VISIBLE);
	}

	public void onClickProducts(View v) {
		toggle();

		// Change layout only if the current activity is featured products activity
		if (this instanceof ActivityFeaturedProducts) {
			if (((ActivityFeaturedProducts) this).isShowingFeaturedProducts()) {
				((ActivityFeaturedProducts) this).onClickToggleFeaturedAllProducts(null);
			}
		} else {
			Intent intent = new Intent(this, ActivityFeaturedProducts.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// The extra asks a newly started featured-products screen to open on all products.
			intent.putExtra("show_all_products", true);
			startActivity(intent);
		}
	}

	public void onClickRateOurApp(View v) {
		final String url = PIO.getGooglePlayRateUrl();
		final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A device with no app for the rate URL only prints the exception.
		try {
			startActivity(browserIntent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	public void onClickShareApp(View v) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// Plain-text share of the app text through a chooser.
		intent.setType("text/plain");
		String share = getResources().getString(R.string.share_app_text);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, share);
		final String chooserTitle = getResources().getString(R.string.share_using);
		startActivity(Intent.createChooser(intent, chooserTitle));
	}

	public void onClickShoppingCart(View v) {
		Intent i = new Intent(this, ActivityShoppingCart.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
		// Slide animation matching the product-detail transition.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void onClickShoppingCartSideMenuButton(View v) {
		toggle();
		// Closes the menu first, then opens the cart.
		onClickShoppingCart(v);
	}

	public void onClickStore(View v) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// setTheme must run before super.onCreate for the theme to apply to this activity's
		// windows.
		if (PIO.isHideStatusBar()) {
			setTheme(R.style.ThemePrintIONoStatusBar);
		} else {
			setTheme(R.style.ThemePrintIO);
		}

		super.onCreate(savedInstanceState);

		// Quarter of the screen width, in pixels.
		thumbnailSize = DisplayHelper.getScreenWidth(this) / 4;

		// When PIO reports its data invalid, the setup is restored through PIO.restorePIOSetup
		// before anything reads it.
		if (!PIO.isDataValid()) {
			PIO.restorePIOSetup(this);
		}

		if (savedInstanceState != null) {
			// Restore cached value of currently displayed product if static data wasn't initialized yet
			if (!RestClient.isProductCached()) {
				// Restores the product and variants saved in onSaveInstanceState, but only if the
				// static cache is still empty.
				RestClient.setProductCached((Product) savedInstanceState.getParcelable("instance_state_product"));
			}
			if (!RestClient.isProductVariantsCached()) {
				RestClient.setProductVariantsCached((ProductVariants) savedInstanceState.getParcelable("instance_state_product_variants"));
			}
		}

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A real menu is built only when the subclass allowed it before calling super.onCreate and
		// PIO enables it.
		if (sideMenuAllowed && PIO.isSideMenuEnabled()) {
			setBehindContentView(R.layout.side_menu);

			// Create the side menu buttons
			List<SideMenuButton> buttons = PIO.getSideMenuButtonsTop();

			if (buttons != null) {
				LinearLayout topButtonsLayout = (LinearLayout) findViewById(R.id.linearlayout_top_buttons);

				// Buttons are inflated in the order PIO lists them, each followed by a separator.
				// Values not handled by the switch add nothing.
				for (SideMenuButton button : buttons) {
					switch (button) {
						case SEARCH_BAR:
							inflater.inflate(R.layout.side_menu_button_search, topButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, topButtonsLayout, true);
							break;
						case EXIT_BUTTON:
							inflater.inflate(R.layout.side_menu_button_exit_sdk, topButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, topButtonsLayout, true);
							break;
						case PRODUCTS:
							inflater.inflate(R.layout.side_menu_button_products, topButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, topButtonsLayout, true);
							break;
						case FEATURED_PRODUCTS:
							inflater.inflate(R.layout.side_menu_button_featured_products, topButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, topButtonsLayout, true);
							break;
						case VIEW_CART:
							inflater.inflate(R.layout.side_menu_button_view_cart, topButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, topButtonsLayout, true);
							break;
						case EMAIL_SUPPORT:
							inflater.inflate(R.layout.side_menu_button_email_support, topButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, topButtonsLayout, true);
							break;
						case HELP:
							inflater.inflate(R.layout.side_menu_button_help, topButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, topButtonsLayout, true);
							break;
						case SHARE_WITH_IMAGE:
							// Only a separator line for this button
							inflater.inflate(R.layout.side_menu_separator_line, topButtonsLayout, true);
							break;
					}
				}
			}

			// Remove the change country button and change currency button if
			// not required
			// by PIO

			if (!PIO.isChangeableCountry() && !PIO.isChangeableCurrency() && !PIO.isCountryOnFeaturedProducts()) {
				findViewById(R.id.layout_side_menu_options).setVisibility(View.GONE);
			} else {
				if (!PIO.isChangeableCountry() && !PIO.isCountryOnFeaturedProducts()) {
					findViewById(R.id.layout_change_country).setVisibility(View.GONE);
				}
				if (!PIO.isChangeableCurrency() && !PIO.isCountryOnFeaturedProducts()) {
					findViewById(R.id.layout_change_currency).setVisibility(View.GONE);
				}
			}

			// Create photo source buttons as specified by the PIO setup
			setupPhotoSources();

			// Create the info side menu buttons
			List<SideMenuInfoButton> infoButtons = PIO.getSideMenuInfoButtons();

			if (infoButtons != null) {
				LinearLayout infoButtonsLayout = (LinearLayout) findViewById(R.id.linearlayout_info_buttons);
				// The info section stays hidden unless at least one info button is configured.
				if (infoButtons.size() != 0) {
					infoButtonsLayout.setVisibility(View.VISIBLE);
				}
				for (SideMenuInfoButton button : infoButtons) {
					switch (button) {
						case HOW_IT_WORKS:
							inflater.inflate(R.layout.side_menu_info_button_how_it_works, infoButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLayout, true);
							break;
						case SHARE_APP:
							inflater.inflate(R.layout.side_menu_info_button_share_app, infoButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLayout, true);
							break;
						case LIKE_US_FB:
							inflater.inflate(R.layout.side_menu_info_button_like_us_fb, infoButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLayout, true);
							break;
						case RATE_APP:
							inflater.inflate(R.layout.side_menu_info_button_rate_app, infoButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLayout, true);
							break;
						case PAST_ORDERS:
							inflater.inflate(R.layout.side_menu_info_button_past_orders, infoButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLayout, true);
							break;
						case PRICING_CHART:
							inflater.inflate(R.layout.side_menu_info_button_pricing_chart, infoButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLayout, true);
							break;
						case ABOUT:
							inflater.inflate(R.layout.side_menu_info_button_about, infoButtonsLayout, true);
							inflater.inflate(R.layout.side_menu_separator_line, infoButtonsLayout, true);
							break;
					}
				}
			}

			// Set the side menu offset
			getSlidingMenu().setBehindOffset(getSidebarOffset());

			if (PIO.isRightSideMenu()) {
				getSlidingMenu().setMode(SlidingMenu.RIGHT);
			}

		} else {
			// A placeholder behind view is set and sliding is turned off, so the menu cannot be
			// opened.
			setBehindContentView(R.layout.side_menu_dummy);

			disableSlidingMenu();
		}

		// Missing preferences give an empty string to parse.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The Facebook helper exists only if setupPhotoSourceButton created it.
		if (facebookHelper != null) {
			facebookHelper.onDestroy();
		}
	}

	@Override
	protected void onPause() {
		// The dismiss runs while resumed is still true; after that it would only be deferred.
		dismissLoadingDialog();

		resumed = false;
		super.onPause();

		if (facebookHelper != null) {
			facebookHelper.onPause();
		}

		if (searchEditText != null) {
			// onResume adds the watcher on every resume. Removing it here keeps it from being
			// attached twice.
			searchEditText.removeTextChangedListener(searchTextWatcher);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// Restores the Facebook reauthorization flag saved by onSaveInstanceState.
			FacebookState.pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		// Set before the pending dismiss, because dismissLoadingDialog acts only while resumed is
		// true.
		resumed = true;
		if (pendingDismiss) {
			dismissLoadingDialog();
		}

		super.onResume();

		View llHelp = findViewById(R.id.layout_help);
		// A header color of 0 leaves the layout's own colors.
		if (PIO.getHeaderColor() != 0) {
			View view = findViewById(R.id.layout_titlebar);
			if (view != null) {
				view.setBackgroundColor(PIO.getHeaderColor());
			}

			if (llHelp != null) {
				// Two equal colors give a solid fill with rounded corners. setBackground exists
				// from Jelly Bean on, and older versions use setBackgroundDrawable.
				GradientDrawable bgShape = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{PIO.getHeaderColor(), PIO.getHeaderColor()});
				bgShape.setCornerRadius(4);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					llHelp.setBackground(bgShape);
				} else {
					llHelp.setBackgroundDrawable(bgShape);
				}
			}
		}

		if (!PIO.isShowHelp()) {

			if (llHelp != null) {
				llHelp.setVisibility(View.GONE);
			}

			View imageViewQuestionMark = findViewById(R.id.imageview_question_mark);
			if (imageViewQuestionMark != null) {
				imageViewQuestionMark.setVisibility(View.GONE);
			}

			View imageViewHelp = findViewById(R.id.imageview_info);
			if (imageViewHelp != null) {
				imageViewHelp.setVisibility(View.GONE);
			}
		}

		// Facebook app-event logging runs only for live apps.
		if (PIO.isLiveApplication()) {
			AppEventsLogger.activateApp(this, PIO.getFacebookAppId());
		}

		// Re-read on every resume, so a selection saved by another screen through the shared
		// preferences is picked up.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));

		// Update Order Price
		if (lastOrderPrice != null) {
			// The coupon discount is applied only from a price result with no error and a coupon
			// that applied.
			if (!lastOrderPrice.isHadError()) {
				if (lastOrderPrice.isHadCouponApply()) {
					getShoppingCart().setDiscountAmount(lastOrderPrice.getCouponSavings().getPrice());
				}
			}
		}

		updateCartBadge();

		if (sideMenuAllowed && PIO.isSideMenuEnabled()) {
			// Load country display
			refreshCountryDisplay();

			// Rows in the search list open product details directly. The host-app product id is
			// reset to -1 so openProductDetails treats the request as plain navigation.
			sideMenuListView = (ListView) findViewById(R.id.list_view_side_menu);
			sideMenuListView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Product p = (Product) sideMenuListView.getAdapter().getItem(position);

					// If product is not null it was clicked on the row
					if (p != null) {
						PIO.setProductIdFromApp(-1);

						Intent i = new Intent(ActivitySideMenu.this, ActivityProductDetails.class);
						i.putExtra("product", p);
						startActivity(i);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				}
			});

			// Edittext with option to clear text
			searchEditText = (EditText) findViewById(R.id.edittext_search_side_menu_button);
			clearButton = (ImageView) findViewById(R.id.imageview_clear_side_menu_button);

			if (searchEditText != null) {
				// Attached on each resume and removed in onPause.
				searchEditText.addTextChangedListener(searchTextWatcher);

				searchInput = (EditText) findViewById(R.id.edittext_search1);

				// Closing the menu hides the keyboard for both search fields.
				getSlidingMenu().setOnClosedListener(getClosedListener());
			}

			informationView = findViewById(R.id.item_information);


		}

		if (facebookHelper != null) {
			facebookHelper.onResume();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the cached product state
		if (RestClient.isProductCached()) {
			outState.putParcelable("instance_state_product", RestClient.getProductCached());
		}
		if (RestClient.isProductVariantsCached()) {
			outState.putParcelable("instance_state_product_variants", RestClient.getProductVariantsCached());
		}

		// Saves the Facebook reauthorization flag for onRestoreInstanceState.
		outState.putBoolean("pendingPublishReauthorization", FacebookState.pendingPublishReauthorization);

		if (facebookHelper != null) {
			facebookHelper.onSaveInstanceState(outState);
		}
	}

	public void dismissLoadingDialog() {
		synchronized (this) {
			// Dismisses only a showing dialog while resumed; otherwise the dismiss is marked
			// pending. With no dialog showing, the flag stays set until the next showLoadingDialog
			// clears it.
			if (isLoadingDialogShowing() && resumed) {
				loadingDialog.dismiss();
				pendingDismiss = false;
			} else {
				pendingDismiss = true;
			}
		}
	}

	protected boolean isLoadingDialogShowing() {
		// False before the dialog is first created.
		if (loadingDialog != null) {
			return loadingDialog.isShowing();
		}
		return false;
	}

	protected void initTracker() {
		// Reads both selections fresh from preferences before handing them, with the language, to
		// Tracker.
		country = Country.fromJsonString(getAppPreferences().getString("country", ""));
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));
		Tracker.initialize(this, country, currency, getLanguage());
	}

	/**
	 * Check the app preference tag "tag_db_init".
	 *
	 * @return true if the database has been initialized
	 */
	public boolean isDatabaseInitialized() {
		// False until initDatabase has run once.
		return getAppPreferences().getBoolean("tag_db_init", false);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);

		// The icons exist only after the layout is inflated, so the gear is applied after
		// super.setContentView.
		if (PIO.isMenuIconGear()) {
			setGearIcon();
		}
	}

	/**
	 * Initialize the database in a background thread and mark it as initialized.
	 */
	public void initDatabase() {
		Log.d("DBInit", "Init");

		// Opens the database once on a background thread, so any creation work is done off the
		// caller's thread.
		new Thread() {
			public void run() {
				DatabaseHelper db = new DatabaseHelper(ActivitySideMenu.this);
				db.getReadableDatabase();
				db.close();
			}
		}.start();

		// The flag is written at once with apply, before the background thread has necessarily
		// finished.
		getAppPreferences().edit().putBoolean("tag_db_init", true).apply();
	}

	/**
	 * Get the horizontal offset of the side menu
	 *
	 * @return the offset stored in app preferences, 100 by default
	 */
	public int getSidebarOffset() {

		// Stored offset in pixels for the side menu, 100 by default.
		return getAppPreferences().getInt("tag_sidebar_hor_offset", 100);
	}

	/**
	 * @return selected language, or the device language
	 */
	public String getLanguage() {
		// A saved "language" preference wins; otherwise the device locale's language code is used.
		return getAppPreferences().getString("language", Locale.getDefault().getLanguage());
	}

	/**
	 * Set the gear icon instead of the lines icon for the side menu on every activity
	 */
	protected void setGearIcon() {
		ImageView leftIcon = (ImageView) findViewById(R.id.imageview_menu);
		ImageView rightIcon = (ImageView) findViewById(R.id.imageview_menu_right);
		// Each icon is checked because a layout may contain only one of them.
		if (leftIcon != null) {
			leftIcon.setImageResource(R.drawable.btn_menu_gear);
		}
		if (rightIcon != null) {
			rightIcon.setImageResource(R.drawable.btn_menu_gear);
		}
	}

	protected static void setCartBadgeShown(boolean cartBadgeShown) {
		// Static, so it changes the badge on every screen.
		ActivitySideMenu.cartBadgeShown = cartBadgeShown;
	}

	public void updateCartBadge() {
		TextView itemsOverlayTextView = (TextView) findViewById(R.id.textview_overlay_num_items);
		TextView sideMenuCartOverlayTextView = (TextView) findViewById(R.id.textview_overlay_num_items_side_menu);

		final int size = getShoppingCart().getItems().size();
		if (itemsOverlayTextView != null) {
			// An empty cart always hides the title badge. A non-empty cart shows it only while
			// cartBadgeShown is true; otherwise its visibility is left as it was.
			if (size == 0) {
				itemsOverlayTextView.setVisibility(View.GONE);
			} else if (ActivitySideMenu.isCartBadgeShown()) {
				itemsOverlayTextView.setText(Integer.toString(size));
				itemsOverlayTextView.setVisibility(View.VISIBLE);
			}
		}

		if (sideMenuCartOverlayTextView != null) {
			// The side-menu badge ignores cartBadgeShown and follows only the item count.
			if (size != 0) {
				sideMenuCartOverlayTextView.setText(Integer.toString(size));
				sideMenuCartOverlayTextView.setVisibility(View.VISIBLE);
			} else {
				sideMenuCartOverlayTextView.setVisibility(View.GONE);
			}
		}
	}

	public ShoppingCart getShoppingCart() {
		return PIO.getShoppingCart(this);
	}

	public void saveCart() {
		if (PIO.getPioCallback() != null) {
			// The item counts are compared before saving, because after saving the stored cart
			// would match. The host callback hears about count changes only, posted to the UI
			// thread.
			if (PIO.loadShoppingCart(this).getItems().size() != getShoppingCart().getItems().size()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						PIO.getPioCallback().onCartChange(getShoppingCart().getItems().size());
					}
				});
			}
		}

		// Saved whether or not a callback exists.
		PIO.saveShoppingCart(this);
	}

	/**
	 * Disable the sliding menu when it is not used.
	 */
	protected void disableSlidingMenu() {

		// Touch is disabled both above and behind, and sliding is turned off.
		getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
		getSlidingMenu().setTouchModeBehind(SlidingMenu.TOUCHMODE_NONE);
		getSlidingMenu().setSlidingEnabled(false);
		setSlidingActionBarEnabled(false);
	}

	/**
	 * Check if a photo source has to be set in the side menu as specified by the user
	 * and if so, prepare it.
	 */
	protected void setupPhotoSources() {

		// Runs only with a real side menu and photo sources not hidden. onCreate calls it after
		// the menu layout is set.
		if (sideMenuAllowed && PIO.isSideMenuEnabled() && !PIO.isPhotoSourcesHiddenInSideMenu()) {

			List<PhotoSource> sources = PIO.getPhotoSources();

			// A null or empty list leaves the accounts section hidden.
			if (sources == null || PIO.getPhotoSources().size() <= 0) {
				return;
			} else {
				findViewById(R.id.linearlayout_accounts).setVisibility(View.VISIBLE);
			}

			LinearLayout row1 = (LinearLayout) findViewById(R.id.layout_row_1);
			LinearLayout row2 = (LinearLayout) findViewById(R.id.layout_row_2);
			LinearLayout row3 = (LinearLayout) findViewById(R.id.layout_row_3);

			List<PhotoSource> tempList = new ArrayList<PIO.PhotoSource>();

			for (PhotoSource photoSource : sources) {
				// Phone source doesn't have a button
				if (photoSource != PhotoSource.PHONE) {
					tempList.add(photoSource);
				}
			}

			// At most six buttons fit: two slots in each of three rows. Sources after the sixth
			// get no button.
			int size = tempList.size() <= 6 ? tempList.size() : 6;

			// The cases fall through on purpose: each fills one slot and continues into the
			// smaller cases. For example, with 3 sources, row2 slot 0 gets the third, row1 slot 3
			// the second and row1 slot 0 the first, and rows 2 and 1 are made visible.
			switch (size) {
				case 6:
					setupPhotoSourceButton((TextView) row3.getChildAt(3), tempList.get(5));

				case 5:
					setupPhotoSourceButton((TextView) row3.getChildAt(0), tempList.get(4));
					row3.setVisibility(View.VISIBLE);

				case 4:
					setupPhotoSourceButton((TextView) row2.getChildAt(3), tempList.get(3));

				case 3:
					setupPhotoSourceButton((TextView) row2.getChildAt(0), tempList.get(2));
					row2.setVisibility(View.VISIBLE);

				case 2:
					setupPhotoSourceButton((TextView) row1.getChildAt(3), tempList.get(1));

				case 1:
					setupPhotoSourceButton((TextView) row1.getChildAt(0), tempList.get(0));
					row1.setVisibility(View.VISIBLE);
			}
		}
	}

	private SlidingMenu.OnClosedListener getClosedListener() {
		// The same instance is reused across resumes.
		if (closedListener == null) {
			closedListener = new SlidingMenu.OnClosedListener() {
				@Override
				public void onClosed() {
					DisplayHelper.hideKeyboard(ActivitySideMenu.this, searchEditText, searchInput);
				}
			};
		}
		return closedListener;
	}
}
