/*
 * Row view for one shopping cart entry: it shows the product name, the variant SKU, the total
 * price, the quantity and an image. Dragging the content row left reveals the edit and delete
 * actions. A tap on the row, or on the quantity to open a picker, is also handled, and each user
 * action is reported to CartItemListener. Touches on the swipe layout go through onTouch, which
 * detects taps and, when the shared SwipeGroup allows, drags the row through moveSwipe and snaps
 * it open or closed on release. onTouch locks on the group, so setSwipeGroup must come before the
 * first touch, and setCurrency should precede setCartItem because the price is formatted when the
 * item is set.
 */
package print.io.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import print.io.PublicConstants;
import print.io.R;
import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.imageloader.MyImageView;

import unnamed.ConnectionErrorHandler;
import unnamed.DisplayHelper;
import unnamed.ImageLoader;
import unnamed.PriceFormatter;
import unnamed.QuantityAdapter;
import unnamed.SwipeGroup;

/**
 * {@link LinearLayout} implementation that displays item from Shopping Cart
 */
@SuppressLint("NewApi")
public class ShoppingCartItemView extends LinearLayout implements OnTouchListener, SwipeGroup.Swipeable {

	/**
	 * Products whose quantity text is made disabled and unclickable in setCartItem, so the
	 * quantity picker cannot be opened for them.
	 */
	private static final List<Integer> nonEditableProductIds = Arrays.asList(PublicConstants.ProductIds.METAL_MAGNETS,
			PublicConstants.ProductIds.PRINTS);

	private Context context;
	private Currency currency;
	private CartItem cartItem;
	private CartItemListener cartItemListener;

	private TextView nameView;
	private TextView descriptionView;
	private TextView priceView;
	private MyImageView productImage;
	private TextView quantityText;
	private Spinner quantitySpinner;
	private View deleteLayout;
	private View swipeLayout;
	private View editLayout;

	/**
	 * True from a DOWN that started a swipe until openSwipe or closeSwipe ends it; MOVE and UP
	 * only act on the row while it is set.
	 */
	private boolean swipeActive;
	/**
	 * Current leftward displacement of the swipe layout in pixels, kept between 0 (closed) and
	 * maxSwipeOffset (open).
	 */
	private float swipeOffset;
	private float lastTouchX;
	/**
	 * Combined width of the delete and edit actions, remeasured on each swipe-starting DOWN, since
	 * widths are only known after layout.
	 */
	private int maxSwipeOffset;
	private int imageSize;
	private SwipeGroup swipeGroup;

	/**
	 * Raw coordinates of the last DOWN; tapPending stays true only while the finger stays within
	 * 10 px of them on both axes.
	 */
	private float downRawX, downRawY;
	private boolean tapPending;

	public ShoppingCartItemView(Context context) {
		this(context, null);
	}

	public ShoppingCartItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ShoppingCartItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflate(getContext(), R.layout.list_item_shopping_cart, this);

		this.context = context;
		this.productImage = (MyImageView) findViewById(R.id.imageview_shopping_cart);
		this.nameView = (TextView) findViewById(R.id.textview_item_name);
		this.descriptionView = (TextView) findViewById(R.id.textview_item_description);
		this.priceView = (TextView) findViewById(R.id.textview_shopping_cart_price);
		this.swipeLayout = findViewById(R.id.swipe_layout_product);
		this.deleteLayout = findViewById(R.id.layout_delete);
		this.editLayout = findViewById(R.id.layout_edit);
		this.quantityText = (TextView)findViewById(R.id.textview_shopping_cart_quantity);
		this.quantitySpinner = (Spinner) findViewById(R.id.spinner_shopping_cart_quantity);

		// Image target size is a third of the screen width, e.g. 1080 px wide gives 360.
		this.imageSize = DisplayHelper.getScreenWidth(getContext()) / 3;

		this.swipeLayout.setOnTouchListener(this);


		deleteLayout.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				cartItemListener.onDeleteClicked(cartItem);
			}
		});

		editLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				cartItemListener.onEditClicked(cartItem);
			}
		});

		quantityText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {

				// The adapter is created lazily on the first tap on the quantity.
				if (quantitySpinner.getAdapter() == null) {
					quantitySpinner.setAdapter(new QuantityAdapter(ShoppingCartItemView.this.context));
				}

				// The current quantity is used directly as the spinner position, the same index
				// that onQuantityChanged later receives.
				quantitySpinner.setSelection(cartItem.getQuantity());

				quantityText.setVisibility(View.GONE);
				quantitySpinner.setVisibility(View.VISIBLE);
				// Opens the dropdown at once, so a single tap goes straight to the choice.
				quantitySpinner.performClick();
			}
		});

		quantitySpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			// The first onItemSelected call is skipped, because Android spinners report their
			// initial selection. The flag is never reset, so only the first call in the view's
			// life is ignored.
			private boolean initialized;

			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

				if (!initialized) {
					initialized = true;
				} else {
					// set text and hide spinner
					quantityText.setText((String) adapterView.getAdapter().getItem(i));
					quantitySpinner.setVisibility(View.GONE);
					quantityText.setVisibility(View.VISIBLE);

					if (cartItemListener != null) {
						cartItemListener.onQuantityChanged(cartItem, i);
						// The total is read back from cartItem, so it changes only if
						// onQuantityChanged has updated the item's quantity.
						priceView.setText(PriceFormatter.format(currency, cartItem.getPrice() * cartItem.getQuantity()));
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

				// hide spinner
				quantitySpinner.setVisibility(View.GONE);
				quantityText.setVisibility(View.VISIBLE);
			}
		});

		// Starts closed; the listener and group are still null here, which is why closeSwipe
		// checks both.
		closeSwipe();
	}

	/**
	 * Move swipe view by offset
	 *
	 * @param offset - offset change
	 * @return true if there is changed offset, false otherwise (including when open or close was called)
	 */
	private boolean moveSwipe(float offset) {


		// A positive offset moves the row left. With a max of 200 and an offset of 150, a delta of
		// 30 gives 180 and moves the row. A delta of 60 reaches 210 and snaps open through
		// openSwipe, returning false. A result of 0 or less snaps closed.
		if ((int)swipeOffset <= maxSwipeOffset) {

			if (swipeOffset + offset <= 0) {

				closeSwipe();
				return false;

			} else if (swipeOffset + offset >= maxSwipeOffset) {

				openSwipe();
				return false;

			} else {
				swipeOffset += offset;
				swipeLayout.setX(swipeLayout.getX() - offset);
				return true;
			}
		}

		return false;
	}

	/**
	 * Pins the row fully open at -maxSwipeOffset, enables the action buttons and releases the
	 * group, ending the gesture.
	 */
	private void openSwipe() {
		cartItemListener.onSwipeStateChanged(false);
		editLayout.setClickable(true);
		deleteLayout.setClickable(true);
		swipeOffset = maxSwipeOffset;
		swipeLayout.setX(-maxSwipeOffset);

		swipeGroup.finishSwipe(this);
		swipeActive = false;
	}

	/**
	 * Returns the row to x = 0 and disables the actions so hidden buttons cannot be clicked. It is
	 * called from the constructor and from resetSwipe, so the listener and group may be absent.
	 */
	private void closeSwipe() {
		if (cartItemListener != null) {
			cartItemListener.onSwipeStateChanged(false);
		}
		editLayout.setClickable(false);
		deleteLayout.setClickable(false);
		swipeOffset = 0;
		swipeLayout.setX(0);


		if (swipeGroup != null) {
			swipeGroup.finishSwipe(this);
		}

		swipeActive = false;
	}

	@Override
	public void resetSwipe() {
		closeSwipe();
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View view, MotionEvent event) {

		// Events are consumed unless a branch below sets this to false.
		boolean handled = true;

		// Serializes this handling with any other code locking the same shared group.
		synchronized (swipeGroup) {

			// Handle click event

			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				downRawX = event.getRawX();
				downRawY = event.getRawY();

				tapPending = true;
			} else if (action == MotionEvent.ACTION_UP) {

				// The tap fires on UP even when a swipe was also running; movement beyond 10 px on
				// MOVE is what cancels it.
				if (tapPending) {
					setPressed(true);
					cartItemListener.onItemClicked(cartItem);
				}
			}
			else if (action == MotionEvent.ACTION_MOVE) {
				// For example, a drift of 12 px horizontally clears the tap even if the vertical
				// drift is 0.
				tapPending &= (Math.abs(event.getRawX() - downRawX) <= 10);
				tapPending &= (Math.abs(event.getRawY() - downRawY) <= 10);
			}


			// When the group refuses this row, nothing is consumed and the row does not move.
			if (swipeGroup.canSwipe(this)) {
				if (action == MotionEvent.ACTION_DOWN) {
					swipeGroup.startSwipe(this);
					swipeActive = true;
					cartItemListener.onSwipeStateChanged(true);
					lastTouchX = event.getRawX();
					maxSwipeOffset = deleteLayout.getWidth() + editLayout.getWidth();

				} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
					if (swipeActive) {
						// Returning false on release of an active swipe leaves the up event
						// unconsumed. A cancel, when the list takes the gesture over, ends it alike.
						handled = false;

						// swipe action ended. Let's see am I supposed to stay
						// swiped or return back
						if (swipeOffset > maxSwipeOffset / 2) {
							openSwipe();
						} else {
							closeSwipe();
						}
					}
				} else if (action == MotionEvent.ACTION_MOVE) {
					if (swipeActive) {
						// The delta is positive when the finger moves left; handled becomes false
						// once moveSwipe clamps the row open or closed.
						handled = moveSwipe(lastTouchX - event.getRawX());
						lastTouchX = event.getRawX();
					}
				}
			} else {
				handled = false;
			}
		}

		return handled;
	}

	/**
	 * A null item is stored but leaves the displayed views unchanged.
	 */
	public void setCartItem(CartItem cartItem) {
		this.cartItem = cartItem;

		if (cartItem != null) {
			boolean enabled = !nonEditableProductIds.contains(cartItem.getProductId());

			quantityText.setEnabled(enabled);
			quantityText.setClickable(enabled);

			if (cartItem.getProductVariant() != null) {
				descriptionView.setText(cartItem.getProductVariant().getSku());
			} else {
				descriptionView.setText("");
			}

			nameView.setText(cartItem.getProductName());
			// Shows the line total, price times quantity; a missing currency is only logged
			// afterwards, not prevented.
			priceView.setText(PriceFormatter.format(currency, cartItem.getPrice() * cartItem.getQuantity()));
			quantityText.setText(Integer.toString(cartItem.getQuantity()));

			if (currency == null) {
				ConnectionErrorHandler.logError("Currency for ShoppingCartItemView is not set");
			}

			ImageLoader.loadImage(getContext(), cartItem.getProductImage(), productImage, 0, imageSize, null);
		}
	}

	public void setCartItemListener(CartItemListener cartItemListener) {
		this.cartItemListener = cartItemListener;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public void setSwipeGroup(SwipeGroup group) {
		swipeGroup = group;
	}

	/**
	 * Receives row actions; onSwipeStateChanged gets true when a swipe starts and false when the
	 * row settles open or closed.
	 */
	public interface CartItemListener {
		void onDeleteClicked(CartItem cartItem);
		void onEditClicked(CartItem cartItem);
		void onItemClicked(CartItem cartItem);
		void onQuantityChanged(CartItem cartItem, int selectedQuantity);
		void onSwipeStateChanged(boolean swiping);
	}
}
