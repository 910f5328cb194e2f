/*
 * Shows the throw-pillow product as one section per pillow type, and each section holds a
 * two-column grid of that type's variants with an image, a size label and a price. On each resume
 * a background thread loads the product details. On success, the UI thread reads currency and
 * country from preferences, groups the intent's variants by their Pillow Type value in a map, and
 * rebuilds the scroll container from scratch. Tapping a grid item stores its variant in
 * selectedVariant and starts the layout screen for a result. An OK result from that step finishes
 * this screen with OK as well.
 */
package print.io;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import print.io.beans.Country;
import print.io.beans.Currency;
import print.io.beans.Product;
import print.io.beans.productvariants.Option;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.imageloader.MyImageView;
import print.io.view.TextViewFontLight;

import unnamed.DisplayHelper;
import unnamed.ImageLoader;

public class ActivityThrowPillowGrid extends ActivitySideMenu {

	private LinearLayout	gridContainer;

	private int				imageSize;

	private View			tryAgainDialog;
	private Product			product					= null;
	private ProductVariant	selectedVariant;
	/**
	 * Keyed by each value of the first Pillow Type product option. It is filled in
	 * showProductVariants and read by buildContent, so it must exist before the content is drawn.
	 */
	private HashMap<String, ArrayList<ProductVariant>>	variantsByPillowType;
	private ArrayList<ProductVariant> productVariants;
	private ArrayList<ProductOption> productOptions;

	private View.OnClickListener	variantClickListener	= new OnClickListener() {
																@Override
																public void onClick(View v) {
																	// The tag is the ProductVariant set in buildGrid, so
																	// the cast holds for every grid item. The background
																	// is changed to mark the tap before the next screen
																	// opens.
																	selectedVariant = (ProductVariant) v.getTag();
																	DisplayHelper.setViewBackground(v, R.drawable.bg_blue_phone_type);
																	openLayoutScreen();
																}
															};

	/**
	 * Builds the header label shown above each pillow type's grid. Sizes in dp go through
	 * DisplayHelper so margins and padding scale with screen density, and the text size is applied
	 * in pixels to match getDimension.
	 */
	private View createHeader(String label) {

		TextViewFontLight textViewHeader = new TextViewFontLight(this);
		LayoutParams lp_header = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp_header.bottomMargin = DisplayHelper.dpToPx(this, 6);
		textViewHeader.setLayoutParams(lp_header);
		textViewHeader.setBackgroundColor(getResources().getColor(R.color.step_header_background));
		textViewHeader.setGravity(Gravity.CENTER);
		textViewHeader.setMinWidth(DisplayHelper.dpToPx(this, 160));
		textViewHeader.setPadding(DisplayHelper.dpToPx(this, 20), DisplayHelper.dpToPx(this, 4), DisplayHelper.dpToPx(this, 20), DisplayHelper.dpToPx(this, 4));
		textViewHeader.setTextColor(Color.WHITE);
		textViewHeader.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_normal));
		textViewHeader.setText(label);
		return textViewHeader;
	}

	private View buildGrid(ArrayList<ProductVariant> variants) {

		LinearLayout typeContainer = new LinearLayout(this);
		typeContainer.setOrientation(LinearLayout.VERTICAL);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		layoutParams.bottomMargin = DisplayHelper.dpToPx(this, 30);
		typeContainer.setLayoutParams(layoutParams);
		LinearLayout rowContainer = null;
		// Items are laid out two per row: an even index starts a new row, and a row is attached
		// after its second item or after the last item. For three variants, indices 0 and 1 fill
		// one row added at index 1, and index 2 starts a second row that is added at once because
		// it is the last, leaving half of that row empty.
		for (int i = 0; i < variants.size(); i++) {
			if (i % 2 == 0) {
				rowContainer = createRow();
			}
			View gridItem = inflater.inflate(R.layout.grid_item_throw_pillow, rowContainer, false);
			MyImageView product_image_view = (MyImageView) gridItem.findViewById(R.id.imageview_pillow);
			TextView textviewPillowSize = (TextView) gridItem.findViewById(R.id.textview_pillow_size);
			TextView textviewPillowPrice = (TextView) gridItem.findViewById(R.id.textview_pillow_price);
			product_image_view.setLoadingView(gridItem.findViewById(R.id.progress));

			// Without a Pillow Size option, the item keeps its layout's default image and size
			// text but still gets a price.
			Option option = findPillowSizeOption(variants.get(i));
			if(option != null) {
				ImageLoader.loadImage(this, option.getImageUrl(), product_image_view, ScaleType.CENTER_CROP,
						R.drawable.icon_iphone, ScaleType.CENTER_INSIDE, imageSize, null);
				// Outside the US the centimetre value is preferred, but only when it is non-empty;
				// in every other case the plain value is shown.
				if(!country.getCode().equalsIgnoreCase("us")) {
					if(!option.getCmValue().equals("")) {
						textviewPillowSize.setText(option.getCmValue());
					} else {
						textviewPillowSize.setText(option.getValue());	
					}
				} else {
					textviewPillowSize.setText(option.getValue());
				}
			}



			textviewPillowPrice.setText(variants.get(i).getPriceInfo().getFormattedPrice());

			// A zero width with weight 1, inside a row whose weight sum is 2, gives each item
			// exactly half the row width, even when it is alone in its row.
			gridItem.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			gridItem.setTag(variants.get(i));
			gridItem.setOnClickListener(variantClickListener);
			rowContainer.addView(gridItem);
			if (i % 2 == 1 || i == variants.size() - 1) {
				gridContainer.addView(rowContainer);
			}
		}

		return typeContainer;

	}

	private View createSeparator() {
		View view = new View(this);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
		view.setBackgroundColor(getResources().getColor(R.color.step_separator));
		return view;
	}

	private LinearLayout createRow() {
		LinearLayout rowContainer = new LinearLayout(this);
		rowContainer.setOrientation(LinearLayout.HORIZONTAL);
		LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowContainer.setLayoutParams(rowParams);
		rowContainer.setWeightSum(2);
		return rowContainer;
	}

	private void buildContent() {
		// Clearing first matters because onResume can reach this again on every resume; without
		// it, the heading and grids would be appended a second time.
		gridContainer.removeAllViews();

		TextViewFontLight textView = new TextViewFontLight(this);
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		textView.setLayoutParams(layoutParams);
		textView.setGravity(Gravity.CENTER);
		textView.setPadding(0, DisplayHelper.dpToPx(this, 10), 0, DisplayHelper.dpToPx(this, 10));
		Spanned spanned = Html.fromHtml(getResources().getString(R.string.step_1_throw_pillow));
		textView.setTextColor(0xff333333);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_large));
		textView.setText(spanned);
		gridContainer.addView(textView);

		// Only the first option named Pillow Type is used, matched case-insensitively, and the
		// break stops after it. showProductVariants follows the same rule when it makes the map
		// keys.
		for(ProductOption productOption : productOptions) {
			if(!productOption.getName().equalsIgnoreCase("Pillow Type")) {
				continue;
			}
			for (Option option : productOption.getValues()) {
				gridContainer.addView(createSeparator());
				View header = createHeader(option.getValue());
				gridContainer.addView(header);
				// Every key here was put into the map from the same option values in
				// showProductVariants, so the lookup finds a list, though it may be empty.
				ArrayList<ProductVariant> variants = variantsByPillowType.get(option.getValue());
				View typeGrid = buildGrid(variants);
				gridContainer.addView(typeGrid);

			}
			break;
		}
	}
	
	/**
	 * Returns the variant's first option named Pillow Size, ignoring case, or null when the
	 * variant has none.
	 */
	public Option findPillowSizeOption(ProductVariant variant) {
		for(Option option : variant.getOptions()) {
			if(option.getName().equalsIgnoreCase("Pillow Size")) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Starts the next ordering step, the layout screen, for the tapped variant; selectedVariant
	 * must be set first.
	 */
	public void openLayoutScreen() {
		// The price sent is the variant's own price, and the currency code was read in
		// showProductVariants, so this step relies on that method having run.
		Intent intent = new Intent(this, ActivityChooseGridLayoutTwoScollViews.class);
		intent.putExtra("product", product);
		intent.putExtra("product_variant", selectedVariant);
		intent.putExtra("selected_canvas_price", selectedVariant.getPriceInfo().getPrice());
		intent.putExtra("selected_canvas_price_currency_code", currency.getCode());
		startActivityForResult(intent, Constants.REQUEST_CODE_ORDER);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@SuppressWarnings("unchecked")
	protected void showProductVariants() {
		// Currency and country are reread here, after the details load, so the size labels and the
		// price extras use the current preferences.
		currency = Currency.fromJsonString(getAppPreferences().getString(Constants.PREF_CURRENCY, ""));
		country = Country.fromJsonString(getAppPreferences().getString(Constants.PREF_COUNTRY, ""));
		product = getIntent().getParcelableExtra("product");
		// Replaces the product from the intent with the entry in allProducts that has the same id,
		// if one is found; otherwise the intent's copy stays.
		if (allProducts != null) {
			for (int i = 0; i < allProducts.size(); i++) {
				if (allProducts.get(i).getId() == product.getId()) {
					product = allProducts.get(i);
					break;
				}
			}
		}
		productVariants = getIntent().getParcelableArrayListExtra("product_variants_parcelable_array");
		productOptions = getIntent().getParcelableArrayListExtra("product_options_parcelable_array");
		variantsByPillowType = new HashMap<String, ArrayList<ProductVariant>>();
		// Keys come only from the first Pillow Type option, each with an empty list, so every type
		// gets a section even when it has no variants.
		for(ProductOption productOption : productOptions) {
			if(!productOption.getName().equalsIgnoreCase("Pillow Type")) {
				continue;
			}
			for (Option option : productOption.getValues()) {
				variantsByPillowType.put(option.getValue(), new ArrayList<ProductVariant>());
			}
			break;
		}
		// Each variant goes under the value of its first Pillow Type option. A variant whose value
		// is not a key, or that has no such option, is left out of the grid.
		for(ProductVariant variant : productVariants) {
			for(Option option : variant.getOptions()) {
				if(option.getName().equalsIgnoreCase("Pillow Type")) {
					ArrayList<ProductVariant> variantsToAdd = variantsByPillowType.get(option.getValue());
					if(variantsToAdd != null) {
						variantsToAdd.add(variant);
					}
					break;
				}
			}
		}
		buildContent();
	}

	@Override
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Finishing with OK after a successful order passes that result to whatever started this
		// screen.
		if (requestCode == Constants.REQUEST_CODE_ORDER && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first hides the coming-soon panel if it is showing. Only when that panel is not
		// visible does the screen leave, with the reverse slide.
		if (findViewById(R.id.item_coming_soon).getVisibility() == View.VISIBLE) {
			findViewById(R.id.item_coming_soon).setVisibility(View.GONE);
		} else {
			super.onBackPressed();
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	public void onClickBack(View view) {
		onBackPressed();
	}

	@Override
	public void onClickHelp(View v) {
		TextView textViewHelp = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help);
		TextView textViewProductName = (TextView) findViewById(R.id.item_help).findViewById(R.id.textview_help_bold);
		// Starts from the canvas help texts, then switches to the throw pillow texts when the
		// product id equals THROW_PILLOWS. The help panel is made visible even when the help text
		// view is not found.
		if (textViewHelp != null) {
			textViewHelp.setText(getString(R.string.help_text_canvas_choose_options_2));
			textViewProductName.setText(getString(R.string.canvas_title));
			if (product.getId() == PublicConstants.ProductIds.THROW_PILLOWS) {
				textViewHelp.setText(getString(R.string.help_product_throw_pillow_1_2));
				textViewProductName.setText(getString(R.string.throw_pillow_title));
			}
		}
		findViewById(R.id.item_help).setVisibility(View.VISIBLE);
	}

	@Override
	public void onClickOk(View view) {
		// Hides the try-again dialog before the parent's own OK handling runs.
		if (tryAgainDialog.isShown()) {
			tryAgainDialog.setVisibility(View.GONE);
		}
		super.onClickOk(view);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_throw_pillow_grid);

		// Grid images are requested at a quarter of the screen width, for example 270 px on a
		// screen 1080 px wide.
		imageSize = DisplayHelper.getScreenWidth(this) / 4;

		tryAgainDialog = findViewById(R.id.dialog_please_try_again);
		gridContainer = (LinearLayout) findViewById(R.id.linearLayoutMainScroll);

	}

	@Override
	protected void onResume() {
		super.onResume();
		showCancelableLoadingDialog();
		// Details load off the UI thread and the result is posted back. The grid is built only if
		// the load succeeded and the activity is still resumed, so a callback arriving after a
		// pause changes nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				openProductDetails(getIntent(), new ResultCallback() {
					@Override
					public void onResult(final boolean success) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissLoadingDialog();
								if (resumed && success) {
									showProductVariants();
								}
							}
						});
					}
				});
			}
		}).start();
	}

}
