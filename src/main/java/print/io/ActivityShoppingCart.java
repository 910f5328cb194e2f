/*
 * Runs the shopping cart screen: it lists the cart's items with an "add more products" footer,
 * keeps the total label in step with the cart's discounted total, and handles a promo code that is
 * priced by a remote estimate call. On resume it rebuilds the list, waiting first for a pending
 * cart check if one is running. Quantity changes, deletes, coupon results and back navigation all
 * write the shared cart's discount amount before the total is redrawn, and an applied coupon is
 * priced again after the cart changes. Checkout starts a background price task held in a static
 * field and moves on to the shipping address screen without waiting for it.
 */
package print.io;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import print.io.PublicConstants.ProductIds;
import print.io.beans.Currency;
import print.io.beans.GenericPhoto;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.OrderPriceResult;
import print.io.beans.cart.ShoppingCart;
import print.io.beans.productvariants.Address;
import print.io.beans.productvariants.Order;
import print.io.beans.productvariants.OrderItem;
import print.io.beans.productvariants.Payment;
import print.io.network.RestClient;
import print.io.view.ShoppingCartItemView;

import unnamed.ResponseCallback;
import unnamed.CartAdapter;
import unnamed.PriceTask;
import unnamed.ConnectionErrorHandler;
import unnamed.PriceFormatter;
import unnamed.DeleteConfirmDialog;
import unnamed.PendingCartCheck;
import unnamed.StatusBarHelper;
import unnamed.DisplayHelper;
import unnamed.StringUtils;

public class ActivityShoppingCart extends ActivitySideMenu implements ShoppingCartItemView.CartItemListener {

	/**
	 * Static, so one price task is shared by every instance of this screen; checkout cancels and
	 * replaces it, and onResume cancels and clears it.
	 */
	public static PriceTask priceTask;
	
	private ListView cartListView;
	private CartAdapter cartAdapter;
	private TextView totalTextView;
	private TextView promoCodeLabel;
	private EditText couponEditText;
	
	/**
	 * When true, the checkout button shows the help layout instead of checking out; checkout
	 * resets it to false.
	 */
	private boolean helpDialogRequired;

	/**
	 * Cleared by each cart rebuild.
	 */
	public boolean refreshPending;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);

		cartListView = (ListView) findViewById(R.id.listview_shopping_cart);
		promoCodeLabel = (TextView) findViewById(R.id.textview_promo_code);

		couponEditText = (EditText) findViewById(R.id.edittext_coupon);
		totalTextView = (TextView) findViewById(R.id.textview_price);
		
		// Inflated against the list so it gets the list's layout params, but not attached (false),
		// because addFooterView attaches it.
		View footer = inflater.inflate(R.layout.item_add_more_products, cartListView, false);
		// The plus icon is drawn to the left of the footer text unless the library flag asks to
		// drop it.
		if(!PIO.isRemovePlusFromAddMoreProductsButton()) {
            ((TextView) footer.findViewById(R.id.textview_add_more_products)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_add_more_products, 0, 0, 0);
		}
        footer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onClickAddMoreProducts(v);					
			}
		});
		cartListView.addFooterView(footer);
		// Restores the last stored promo text; if a coupon was applied it is priced again
		// silently, so the discount matches the current cart.
		couponEditText.setText(PIO.getPromoCode());
		
		if (PIO.isCouponApplied())
			applyPromoCode(false);
		
		if(PIO.isHideStatusBar())
			StatusBarHelper.hideStatusBar(this);
	}
	
	@Override
	protected void onPause() {
		// The typed text is stored only while no coupon is applied, so an accepted code is not
		// replaced by whatever the field holds.
		if(!PIO.isCouponApplied())
			PIO.setPromoCode(couponEditText.getText().toString());
		
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Currency is read again from preferences on every resume; the empty string is the default
		// when none is stored.
		currency = Currency.fromJsonString(getAppPreferences().getString("currency", ""));

		// While a cart check is still running, the list is rebuilt only from its callback instead
		// of at once.
		if (PendingCartCheck.isPending()) {
			showCancelableLoadingDialog();
			PendingCartCheck.setCallback(new ResponseCallback<Boolean>() {
				@Override
				public void onResponse(final boolean success, final boolean hasResult, final int errorCode,
									   final Boolean result) {
					// The callback unregisters itself first, so it handles a single result.
					PendingCartCheck.setCallback(null);
					dismissLoadingDialog();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Outcomes: success with result false rebuilds the cart; result true
							// with error code -1 warns that items were removed and rebuilds;
							// result true with any other code changes nothing; success without a
							// result shows a pricing error; failure shows a connection error. Only
							// the first two rebuild the list.
							if (success) {
								if (hasResult) {
									if (!result) {
										refreshCart();
									} else {
										if (errorCode == -1) {
											Toast.makeText(ActivityShoppingCart.this, R.string.error_some_items_were_removed_from_shopping_cart, Toast.LENGTH_LONG).show();
											refreshCart();
										}
									}
								} else {
									Toast.makeText(ActivityShoppingCart.this, R.string.error_getting_shopping_cart_items_prices, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(ActivityShoppingCart.this, R.string.internet_connection_error, Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
		} else
			refreshCart();

		// Any price task started by an earlier checkout is cancelled when this screen comes back
		// to the front.
		if (priceTask != null) {
			priceTask.cancel(true);
			priceTask = null;
		}
	}

	/**
	 * Builds a new adapter from the current cart each time instead of updating the old one, then
	 * redraws the total.
	 */
	private void refreshCart() {
		refreshPending = false;

		final ShoppingCart cart = getShoppingCart();

		cartAdapter = new CartAdapter(this, this, cart, currency);
		cartListView.setAdapter(cartAdapter);
		cartListView.invalidate();

		// An empty cart hides the promo, coupon entry and checkout views, and its discount is
		// reset to zero so the total cannot show a stale coupon saving.
		if (getShoppingCart().getItems().size() == 0) {
			findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
			findViewById(R.id.layout_promo_code).setVisibility(View.GONE);
			findViewById(R.id.layout_coupon_entry).setVisibility(View.GONE);
			findViewById(R.id.button_checkout).setVisibility(View.GONE);

			getShoppingCart().setDiscountAmount(0);
		}

		totalTextView.setText(PriceFormatter.format(currency, cart.getTotalWithDiscount()));
	}

	private void checkout() {
		helpDialogRequired = false;

		// Both branches end with a fresh task over the current items; a running one is cancelled
		// first, so at most one estimate runs.
		if (priceTask == null) {
			priceTask = new PriceTask(getShoppingCart().getItems(), getApplicationContext());
		} else {
			priceTask.cancel(true);
			priceTask = new PriceTask(getShoppingCart().getItems(), getApplicationContext());
		}

		priceTask.execute();

		// The next screen opens at once; the price task keeps running in the background.
		Intent intent = new Intent(this, ActivityChooseShippingAddress.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	public void onDeleteClicked(final CartItem item) {
		DeleteConfirmDialog dialog = new DeleteConfirmDialog();
		dialog.setMessage(getString(R.string.delete_item_shopping_cart));
		dialog.setListener(new DeleteConfirmDialog.ConfirmListener() {
			@Override
			public void onConfirmResult(boolean confirmed) {
				// On confirm, the item's rendered product image file is deleted before the item
				// leaves the cart, then the cart is saved and redrawn. The list is rebuilt whether
				// or not the user confirms.
				if (confirmed) {
					final File file = new File(item.getProductImage());
					if (file.exists())
						file.delete();

					getShoppingCart().removeItem(item);
					saveCart();
					refreshCart();

					// The cart changed, so an applied coupon is priced again against the remaining
					// items.
					if (PIO.isCouponApplied())
						applyPromoCode(false);
				} else {
					refreshCart();
				}
			}
		});
		dialog.show(getSupportFragmentManager(), DeleteConfirmDialog.class.getName());
	}

	@Override
	public void onQuantityChanged(CartItem item, int quantity) {		
		// Negative quantities are ignored. For a positive one the discount is zeroed before
		// saving, so the total shows the undiscounted price until a re-pricing answers.
		if (quantity > 0) {
			ShoppingCart cart = getShoppingCart();
			cart.setDiscountAmount(0);
			
			item.setQuantity(quantity);
			saveCart();
			
			totalTextView.setText(PriceFormatter.format(currency, cart.getTotalWithDiscount()));
			// An applied coupon is priced again for the new quantity.
			if(PIO.isCouponApplied())
				applyPromoCode(false);			
		}
		else if(quantity == 0) //delete item
		{
			// Zero goes through the same confirm dialog as the delete button.
			onDeleteClicked(item);
		}
	}

	@Override
	public void onEditClicked(CartItem item) {
		// The item's index in the cart is the position passed to the editor.
		editItem(getShoppingCart().getItems().indexOf(item), false);
	}

	public void editItem(final int cartItemPosition, final boolean forPreview) {
		// getChildAt counts only the rows on screen, so for a row scrolled out of view it returns
		// null; the caught exception then just skips the pressed highlight.
		if (forPreview)
			try {
				cartListView.getChildAt(cartItemPosition).findViewById(R.id.swipe_layout_product).setPressed(true);
			} catch (NullPointerException e) {
				Log.d("cartlog", "ActivityShoppingCart, onClickEditItem(int, boolean), " + e.getMessage());
			}

		final CartItem item = getShoppingCart().getItems().get(cartItemPosition);

		int productId = item.getProductId();

		Intent i = null;
		
		// Each product id picks the editor screen; coasters go to the customize screen only when
		// their product type is 1, otherwise to the sticker book screen.
		if (productId == ProductIds.PHONE_CASES || 
			productId == ProductIds.TABLET_CASES || 
			productId == ProductIds.CANVAS_WRAPS || 
			productId == ProductIds.FRAMED_PRINTS ||
			productId == ProductIds.ACRYLIC_PRINTS ||
			productId == ProductIds.ACRYLIC_BLOCKS ||
			productId == ProductIds.METAL_PRINTS ||
			productId == ProductIds.FLEECE_BLANKETS ||
			productId == ProductIds.WOVEN_BLANKETS ||
			productId == ProductIds.SHOWER_CURTAINS ||
			productId == ProductIds.THROW_PILLOWS ||
			productId == ProductIds.WOOD_PRINTS ||
			productId == ProductIds.BEACH_BAGS ||
			productId == ProductIds.MOUSEPADS)
			i = new Intent(this, ActivityCustomizeProduct.class);
		
		else if (productId == ProductIds.STICKERBOOKS || 
				 productId == ProductIds.THICK_PRINTS || 
				 productId == ProductIds.MINIBOOKS || 
				 productId == ProductIds.TINYBOOKS || 
				 productId == ProductIds.METAL_MAGNETS || 
				 productId == ProductIds.MAGNETGRAM || 
				 productId == ProductIds.PRINTS)
			i = new Intent(this, ActivityStickerBook.class);

		else if (productId == ProductIds.COASTERS)
			if (item.getProductType() == 1)
				i = new Intent(this, ActivityCustomizeProduct.class);
			else 
				i = new Intent(this, ActivityStickerBook.class);
		else {
			// Unsupported products show a message and open nothing.
			Toast.makeText(getApplicationContext(), R.string.product_not_supported, Toast.LENGTH_SHORT).show();
			return;
		}

		i.putExtra("cart_item", item);
		i.putExtra("cart_item_position", cartItemPosition);
		// Edit and preview are always opposite flags; auto-arrange is blocked only when editing.
		i.putExtra("com.picture.app.edit", !forPreview);
		i.putExtra("com.picture.app.preview", forPreview);
		if (!forPreview)
			i.putExtra("com.picture.app.block_auto_arrange", true);

		// Photo names and photo JSON are matched by index; an entry with bad JSON is skipped with
		// a stack trace and the others still go through.
		final Bundle b = new Bundle();
		// pass the selected photos as parcelables keyed by photo name
		for (int k = 0; k < item.getSelectedPhotosNames().size(); k++)
			try {
				b.putParcelable(item.getSelectedPhotosNames().get(k), new GenericPhoto(new JSONObject(item.getSelectedPhotosJson().get(k))));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		i.putExtra("photos", b);

		if (i != null) {
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}


	public boolean isHelpDialogRequired() {
		return helpDialogRequired;
	}

	@Override
	public void onBackPressed() {
		// An open "coming soon" overlay takes the back press and only closes itself.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
			return;
		}
		
		// Leaving the screen drops the last price result and the cart discount, so a coupon is
		// priced again on the next visit.
		lastOrderPrice = null;
		getShoppingCart().setDiscountAmount(0);
			
		if(PIO.getJumpToScreen() == 1) {
			int jumpToScreenFlags = PIO.getJumpToScreenFlags();  
			
			// Jump-to-screen mode 1 with bit 0x01 set in the flags goes to featured products
			// instead of the normal back step; for example flags 0x03 have that bit and take the
			// jump, flags 0x02 do not.
			if((jumpToScreenFlags & 0x01) != 0) {
				openFeaturedProducts();
			
				return;
			}
		}
		
		super.onBackPressed();

		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	public void openFeaturedProducts() {
		Intent intent = new Intent(this, ActivityFeaturedProducts.class);
		// CLEAR_TOP with SINGLE_TOP reuses an existing featured products screen and drops the
		// screens above it; this one also finishes.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		finish();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful checkout result for this request code closes this screen and passes
		// RESULT_OK to the screen below.
		if(requestCode == Constants.REQUEST_CODE_CHECKOUT && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}

	public void onClickAddMoreProducts(View view) {
		openFeaturedProducts();
	}

	@Override
	public void onClickOk(View view) {
		// An open coupon dialog takes the OK press; otherwise the parent class handles it.
		if(findViewById(R.id.dialog_coupon).isShown())
			findViewById(R.id.dialog_coupon).setVisibility(View.GONE);
		else
			super.onClickOk(view);
	}

	public void onClickBack(View view) {
		onBackPressed();		
	}

	public void onClickCheckout(View view) {
		// An empty cart only shows a message, so checkout never starts without items.
		if (getShoppingCart().getItems().size() > 0)
			if (helpDialogRequired)
				findViewById(R.id.layout_dialog_help).setVisibility(View.VISIBLE);
			else
				checkout();
		else
			Toast.makeText(getApplicationContext(), R.string.shopping_cart_empty, Toast.LENGTH_SHORT).show();
	}

	public void onClickApplyCoupon(View view) {
		DisplayHelper.hideKeyboard(this, couponEditText);

		applyPromoCode(true);
	}
	
	//apply promocode, delete promocode
	public void applyPromoCode(final boolean showMessage) {
		// The applied flag is cleared first and set again only when a response confirms the
		// coupon, so any failure or rejection leaves it false.
		PIO.setCouponApplied(false);
		final View couponDialog = findViewById(R.id.dialog_coupon);
		final TextView messageView = (TextView) couponDialog.findViewById(R.id.textview_message);

		final String promoCode = couponEditText.getText().toString();
		
		// An empty code clears the stored code and price; the dialog asks for a code only when
		// messages were requested.
		if (StringUtils.isEmpty(promoCode)) {
			lastOrderPrice = null;
			PIO.setPromoCode(null);
			
			if (showMessage) {
				messageView.setText(R.string.enter_promo_code);
				couponDialog.setVisibility(View.VISIBLE);
			}
		} else {
			PIO.setPromoCode(promoCode);

			List<CartItem> items = getShoppingCart().getItems();
			List<OrderItem> orderItems = new ArrayList<OrderItem>();

			try {
				// One order item per cart item, with its quantity and variant SKU.
				for (CartItem item : items) {
					String sku = item.getProductVariant().getSku();
					orderItems.add(new OrderItem(item.getQuantity(), sku, 1, null));
				}

				JSONArray jArray = new JSONArray(orderItems);

				// The estimate order carries only the country code as its address and only the
				// currency code as its payment.
				JSONObject jAddress = new JSONObject();
				jAddress.put("CountryCode", country.getCode());
				Address address = new Address(jAddress);

				JSONObject jsonPayment = new JSONObject();
				jsonPayment.put("CurrencyCode", currency.getCode());
				Payment payment = new Payment(jsonPayment);

				JSONObject order = new JSONObject();
				order.put("Items", jArray);
				
				Order myOrder = new Order(address, null, orderItems, payment, "android", false, "", promoCode);

				showCancelableLoadingDialog();
				RestClient.priceEstimate(this, myOrder, new ResponseCallback<OrderPriceResult>() {
					@Override
					public void onResponse(final boolean success, final boolean hasResult, final int code, final OrderPriceResult result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The loading dialog is dismissed before the resumed check, so it
								// does not stay on screen when the answer arrives after the screen
								// was paused.
								dismissLoadingDialog();
								if (!resumed)
									return;
								
								if (!success) {
									messageView.setText(R.string.internet_connection_error);
									ConnectionErrorHandler.handle(ActivityShoppingCart.this);
								} else {
									if (!hasResult) {
										messageView.setText(R.string.error_happened);
									} else {
										lastOrderPrice = result;
										
										// A coupon counts as applied only when the result has no
										// error and reports a coupon applied; its savings then
										// become the cart discount.
										if (lastOrderPrice != null && !lastOrderPrice.isHadError() && lastOrderPrice.isHadCouponApply()) {
											PIO.setCouponApplied(true);
											
											messageView.setText(getResources().getString(R.string.coupon_applied, lastOrderPrice.getCouponSavings().getFormattedPrice()));
											getShoppingCart().setDiscountAmount(lastOrderPrice.getCouponSavings().getPrice());
											
											// A zero saving still marks the coupon applied but
											// leaves the summary and entry views as they were.
											if (getShoppingCart().getDiscountAmount() > 0) {
												promoCodeLabel.setText(R.string.coupon_savings_short);
												((TextView) findViewById(R.id.textview_discount)).setText("-" + lastOrderPrice.getCouponSavings().getFormattedPrice());
												findViewById(R.id.textview_discount).setVisibility(View.VISIBLE);

												totalTextView.setText(PriceFormatter.format(currency, getShoppingCart().getTotalWithDiscount()));
												
												findViewById(R.id.layout_promo_code).setVisibility(View.VISIBLE);
												findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
												findViewById(R.id.layout_coupon_entry).setVisibility(View.GONE);
											}
											
											
										} else {
											((TextView) findViewById(R.id.textview_discount)).setText("");
											findViewById(R.id.textview_discount).setVisibility(View.GONE);

											findViewById(R.id.layout_promo_code).setVisibility(View.GONE);
											findViewById(R.id.layout_subtotal).setVisibility(View.GONE);
											findViewById(R.id.layout_coupon_entry).setVisibility(View.VISIBLE);
											
											// An error result reads as an invalid coupon;
											// otherwise a result without an applied coupon reads
											// as not applied.
											if(lastOrderPrice != null) {
												if (lastOrderPrice.isHadError())
													messageView.setText(R.string.invalid_coupon);
												else if (!lastOrderPrice.isHadCouponApply())
													messageView.setText(R.string.coupon_not_applied);
											}
											lastOrderPrice = null;

											getShoppingCart().setDiscountAmount(0);
											totalTextView.setText(PriceFormatter.format(currency, getShoppingCart().getTotalWithDiscount()));
										}
										
										// The dialog opens only for a user-started apply; silent
										// re-pricing changes just the labels and total.
										if (showMessage)
											couponDialog.setVisibility(View.VISIBLE);
									}
								}
							}
						});
					}
				}).start();

			} catch (JSONException e) {
				// If building the JSON fails, no request is sent and the coupon stays unapplied.
				e.printStackTrace();
			}
		}
	}

	public void onClickNoDialogHelp(View view) {
		findViewById(R.id.layout_dialog_help).setVisibility(View.GONE);
	}

	/**
	 * Swaps the summary rows for the coupon entry row.
	 */
	public void onClickPromoCode(View view) {
		findViewById(R.id.layout_promo_code).setVisibility(View.GONE);
		findViewById(R.id.layout_subtotal).setVisibility(View.GONE);
		findViewById(R.id.layout_coupon_entry).setVisibility(View.VISIBLE);
	}

	/**
	 * Restores the summary; the label and discount show savings only when the last result had a
	 * coupon applied.
	 */
	public void onClickPromoCodeCancel(View view) {
		findViewById(R.id.layout_promo_code).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_subtotal).setVisibility(View.VISIBLE);
		findViewById(R.id.layout_coupon_entry).setVisibility(View.GONE);
		
		if(lastOrderPrice != null && lastOrderPrice.isHadCouponApply()) {
			promoCodeLabel.setText(R.string.coupon_savings_short);
			findViewById(R.id.textview_discount).setVisibility(View.VISIBLE);
		}
		else {
			promoCodeLabel.setText(R.string.promo_code);
			findViewById(R.id.textview_discount).setVisibility(View.GONE);			
		}
		
		DisplayHelper.hideKeyboard(this, couponEditText);
	}

	/**
	 * Clears the typed code, stored code, applied flag, last result and discount, then redraws the
	 * undiscounted total.
	 */
	public void onClickRemoveCoupon(View view) {
		couponEditText.setText("");
		
		PIO.setPromoCode(null);
		PIO.setCouponApplied(false);
		
		lastOrderPrice = null;
		getShoppingCart().setDiscountAmount(0);
		
		totalTextView.setText(PriceFormatter.format(currency, getShoppingCart().getTotalWithDiscount()));
	}

	/**
	 * The cart is saved before checkout so the price task and later screens see the stored state.
	 */
	public void onClickYesDialogHelp(View view) {
		findViewById(R.id.layout_dialog_help).setVisibility(View.GONE);
		saveCart();
		checkout();
	}

	@Override
	public void onSwipeStateChanged(boolean swiping) {
		// The list stops taking touch events while a row is swiped, so the swipe is not
		// stolen by scrolling.
		cartListView.requestDisallowInterceptTouchEvent(swiping);
	}

	/**
	 * Tapping a row opens the same editor as the edit button.
	 */
	@Override
	public void onItemClicked(CartItem item) {
		editItem(getShoppingCart().getItems().indexOf(item), false);
	}
}
