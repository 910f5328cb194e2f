package print.io;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.PublicConstants.ProductIds;
import print.io.beans.CustomizeProduct;
import print.io.beans.Product;
import print.io.beans.ProductVariants;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.imageloader.MyImageView;
import print.io.network.RestClient;

import unnamed.ConnectionErrorHandler;
import unnamed.DisplayHelper;
import unnamed.ImageLoader;
import unnamed.ResponseCallback;

/**
 * Shows a product with its price and loads its variants. The user then goes on to the product's
 * first step: the throw pillow grid, or the image upload with the variant chosen here.
 */
public class ActivityProductDetails extends ActivitySideMenu {

	private Product product;
	private boolean variantsLoaded;

	private OnClickListener variantClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			ProductVariant variant = (ProductVariant) v.getTag();
			// Stored in this screen's intent, so openNextStep passes it on with the rest.
			getIntent().putExtra("product_variant", variant);
			// These photo-book products have a variant to choose, so loadProductVariants did not
			// build their page; the photo-book editor needs it for the chosen variant.
			if (product.getId() == ProductIds.PRINTS || product.getId() == ProductIds.THICK_PRINTS
				|| product.getId() == ProductIds.MAGNETGRAM) {
				loadCustomizeProduct(variant);
			} else {
				openNextStep();
			}
		}
	};

	/**
	 * Build the variant's page from its build info, as loadProductVariants does for the
	 * photo-book products without a variant choice, then open the next step.
	 */
	private void loadCustomizeProduct(ProductVariant variant) {
		showCancelableLoadingDialog();
		RestClient.getProductBuildInfo(this, variant.getSku(), getLanguage(), new ResponseCallback<ProductBuildInfoResponse>() {
			@Override
			public void onResponse(boolean success, final boolean valid, int errorType, ProductBuildInfoResponse data) {
				// Runs on the callback's thread. The intent is filled before the UI thread opens
				// the next step from it.
				if (valid) {
					ProductBuildInfo designInfo = null, imageInfo = null;
					// Only the first option's first build-info space is read; a later DESIGN or
					// IMAGE entry replaces an earlier one.
					for (ProductBuildInfo info : data.getOptions().get(0).getProductBuildInfoSpaces().get(0).getProductBuildInfos()) {
						if (info.getType() == ProductBuildInfoType.DESIGN) {
							designInfo = info;
						} else if (info.getType() == ProductBuildInfoType.IMAGE) {
							imageInfo = info;
						}
					}
					ArrayList<CustomizeProduct> array = new ArrayList<CustomizeProduct>();
					array.add(new CustomizeProduct("ID", designInfo.getWidth(), designInfo.getHeight(), designInfo
						.getOverlayImageUrl(), imageInfo, designInfo));
					getIntent().putExtra("customize_products_parcelable_array", array);
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoadingDialog();
						if (valid) {
							openNextStep();
						} else {
							ConnectionErrorHandler.showConnectionError(ActivityProductDetails.this);
						}
					}
				});
			}
		}).start();
	}

	private void showProduct() {
		// Kept for ActivitySideMenu.onSaveInstanceState
		RestClient.setProductCached(product);

		((TextView) findViewById(R.id.textview_title)).setText(product.getName());
		((TextView) findViewById(R.id.textview_product_details_name)).setText(product.getName());
		((TextView) findViewById(R.id.textview_product_details_description)).setText(product.getDescription());
		ImageLoader.loadImage(this, product.getFeaturedImage(), (MyImageView) findViewById(R.id.imageview_product_details),
			R.drawable.placeholder_featured, DisplayHelper.getScreenWidth(this), null);
		if (product.getPriceInfo() != null && currency != null) {
			setPriceText(product.getPriceInfo().getFormattedPrice());
		}
	}

	/**
	 * The intent now holds what loadProductVariants put there. A customize product without a
	 * variant in product_variant lists its variants to choose from; the others go on with the
	 * next button.
	 */
	private void onVariantsLoaded() {
		Intent intent = getIntent();
		// Started without a product, openProductDetails has put it into the intent by now.
		if (product == null) {
			product = intent.getParcelableExtra("product");
			if (product == null) {
				finish();
				return;
			}
			showProduct();
		}
		// From here on the next button opens the next step.
		variantsLoaded = true;

		ArrayList<ProductVariant> variants = intent.getParcelableArrayListExtra("product_variants_parcelable_array");
		cacheVariants(variants, intent);

		// Throw pillows never list variants, and neither does a product whose variant is already
		// chosen.
		if (product.getId() != ProductIds.THROW_PILLOWS && !intent.hasExtra("product_variant") && variants != null) {
			LinearLayout container = (LinearLayout) findViewById(R.id.layout_product_details_variants);
			// Cleared so that loading again does not add the rows twice.
			container.removeAllViews();
			for (ProductVariant variant : variants) {
				View row = inflater.inflate(R.layout.list_item_product_variant, container, false);
				((TextView) row.findViewById(R.id.textview_variant_name)).setText(variant.getName());
				((TextView) row.findViewById(R.id.textview_variant_price)).setText(variant.getPriceInfo().getFormattedPrice());
				row.setTag(variant);
				row.setOnClickListener(variantClickListener);
				container.addView(row);
			}
			findViewById(R.id.textview_product_details_choose).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.textview_product_details_next).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Keep the loaded variants for ActivitySideMenu.onSaveInstanceState, like the product.
	 */
	private void cacheVariants(ArrayList<ProductVariant> variants, Intent intent) {
		try {
			// An empty feed gives empty lists to fill with what loadProductVariants put here
			ProductVariants cached = new ProductVariants(new JSONObject());
			if (variants != null) {
				cached.getProductVariants().addAll(variants);
				ArrayList<ProductOption> options = intent.getParcelableArrayListExtra("product_options_parcelable_array");
				if (options != null) {
					cached.getProductOptions().addAll(options);
				}
			} else if (intent.hasExtra("product_variant")) {
				// The single chosen variant stands in the cache for the list.
				cached.getProductVariants().add((ProductVariant) intent.getParcelableExtra("product_variant"));
			}
			RestClient.setProductVariantsCached(cached);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Open the product's first step with everything this screen's intent holds.
	 */
	private void openNextStep() {
		Class<?> next = product.getId() == ProductIds.THROW_PILLOWS ? ActivityThrowPillowGrid.class : ActivityImageUpload.class;
		Intent intent = new Intent(this, next);
		// Passes the product, its variants and any chosen variant or built page on.
		intent.putExtras(getIntent());
		startActivityForResult(intent, Constants.REQUEST_CODE_ORDER);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	public void onClickNext(View v) {
		// Ignored until the variants are in the intent.
		if (variantsLoaded) {
			openNextStep();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finished order unwinds the flow, as in ActivityThrowPillowGrid
		if (requestCode == Constants.REQUEST_CODE_ORDER && resultCode == RESULT_OK) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sideMenuAllowed = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_product_details);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		priceTextView = (TextView) findViewById(R.id.textview_product_details_price);

		product = getIntent().getParcelableExtra("product");
		if (product != null) {
			showProduct();
		}

		// Dismissed in the callback on the UI thread, whatever the result.
		showCancelableLoadingDialog();
		new Thread() {
			@Override
			public void run() {
				ResultCallback callback = new ResultCallback() {
					@Override
					public void onResult(final boolean result) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								dismissLoadingDialog();
								// On failure the dialog closes with nothing more shown; the next
								// button stays hidden and inactive.
								if (result) {
									onVariantsLoaded();
								}
							}
						});
					}
				};
				// Without a product this was started for the product the host app picked
				// (PIOActivity.startAppropriateActivity): openProductDetails finds it first.
				if (product == null) {
					openProductDetails(getIntent(), callback);
				} else {
					loadProductVariants(product, getIntent(), callback);
				}
			}
		}.start();
	}
}
