package print.io;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import print.io.PublicConstants.ProductIds;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.GenericPhoto;
import print.io.beans.Product;
import print.io.beans.cart.CartItem;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductBuildInfoSpace;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;
import print.io.superactivities.SuperActivityCustomizeProduct;
import print.io.view.CustomizeProductView;

import unnamed.ProductSession;
import unnamed.ResponseCallback;
import unnamed.RetryDialog;
import unnamed.RetryListener;

/**
 * Customize editor: the user drags the picked photos onto the image areas of the product (from
 * the build info of the chosen variant; for throw pillows of the chosen layout) and adds it to the
 * cart. An item opened from the cart ("cart_item", "cart_item_position") shows its photos where
 * they were and replaces the item.
 */
public class ActivityCustomizeProduct extends SuperActivityCustomizeProduct {

	/** Longer side, in pixels, of the preview image saved for the cart */
	private static final int PREVIEW_SIZE = 600;

	private Product product;
	private ProductVariant productVariant;
	private CustomizeProduct customizeProduct;
	/**
	 * Index into the build info options; 0 when the intent carries none.
	 */
	private int buildOptionIndex;
	/**
	 * -1 means a new cart item; otherwise the cart position of the item this replaces.
	 */
	private int cartItemPosition = -1;

	/**
	 * The photos of the intent in the order the user picked them; the passed images first when
	 * the setup asks for it.
	 */
	private LinkedHashMap<String, GenericPhoto> orderedPhotos() {
		// Keyed by photo name in insertion order. A name found in both maps keeps its first place
		// and value.
		LinkedHashMap<String, GenericPhoto> photos = new LinkedHashMap<String, GenericPhoto>();
		if (PIO.isPassedImageFirstInPhotoSources()) {
			putInOrder(photos, preselectedPhotos);
			putInOrder(photos, selectedPhotos);
		} else {
			putInOrder(photos, selectedPhotos);
			putInOrder(photos, preselectedPhotos);
		}
		return photos;
	}

	private static void putInOrder(LinkedHashMap<String, GenericPhoto> target, LinkedHashMap<String, GenericPhoto> source) {
		List<Map.Entry<String, GenericPhoto>> entries = new ArrayList<Map.Entry<String, GenericPhoto>>(source.entrySet());
		// Ascending by photo index. The sort is stable, so photos with equal indices keep their
		// map order.
		Collections.sort(entries, new Comparator<Map.Entry<String, GenericPhoto>>() {
			@Override
			public int compare(Map.Entry<String, GenericPhoto> lhs, Map.Entry<String, GenericPhoto> rhs) {
				return lhs.getValue().getIndexOfPhoto() - rhs.getValue().getIndexOfPhoto();
			}
		});
		for (Map.Entry<String, GenericPhoto> entry : entries) {
			// The first map put wins for a name that appears twice.
			if (!target.containsKey(entry.getKey())) {
				target.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * The product with one empty area per image build info of the option; the first design build
	 * info gives its size and overlay. Null when the option has no image area.
	 */
	private CustomizeProduct createCustomizeProduct(ProductBuildOption option) {
		ProductBuildInfo designInfo = null;
		ArrayList<ProductBuildInfo> imageInfos = new ArrayList<ProductBuildInfo>();
		for (ProductBuildInfoSpace space : option.getProductBuildInfoSpaces()) {
			for (ProductBuildInfo info : space.getProductBuildInfos()) {
				if (info.getType() == ProductBuildInfoType.DESIGN) {
					if (designInfo == null) {
						designInfo = info;
					}
				} else if (info.getType() == ProductBuildInfoType.IMAGE) {
					imageInfos.add(info);
				}
			}
		}
		// Null makes loadBuildInfo show "not supported" and close.
		if (imageInfos.isEmpty()) {
			return null;
		}
		// Without a design build info the size is 0 and there is no overlay.
		int width = designInfo != null ? designInfo.getWidth() : 0;
		int height = designInfo != null ? designInfo.getHeight() : 0;
		String overlayUrl = designInfo != null ? designInfo.getOverlayImageUrl() : null;
		CustomizeProduct result = new CustomizeProduct(productVariant.getSku(), width, height, overlayUrl, imageInfos.get(0), designInfo);
		for (ProductBuildInfo info : imageInfos) {
			CustomizeProductSubimage subimage = new CustomizeProductSubimage(info.getX1(), info.getY1(), info.getX2(), info.getY2());
			// Each area takes one photo.
			subimage.quantity = 1;
			result.getSubimages().add(subimage);
		}
		return result;
	}

	private void loadBuildInfo() {
		overlayLayer.setVisibility(View.VISIBLE);
		RestClient.getProductBuildInfo(this, productVariant.getSku(), getLanguage(), new ResponseCallback<ProductBuildInfoResponse>() {

			@Override
			public void onResponse(final boolean success, final boolean valid, int errorType, final ProductBuildInfoResponse data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ProductBuildOption option = null;
						// An index outside the options is treated like an option without image
						// areas.
						if (success && valid && data != null && buildOptionIndex >= 0 && buildOptionIndex < data.getOptions().size()) {
							option = data.getOptions().get(buildOptionIndex);
						}
						CustomizeProduct built = option != null ? createCustomizeProduct(option) : null;
						if (built != null) {
							overlayLayer.setVisibility(View.GONE);
							// The layout the user chose (throw pillows)
							if (getIntent().hasExtra("product_build_option_index")) {
								label3.setText(option.getName());
								label3.setVisibility(View.VISIBLE);
							}
							showProduct(built);
						} else if (!success) {
							new RetryDialog(new RetryListener() {
								@Override
								public void onRetry() {
									loadBuildInfo();
								}

								@Override
								public void onCancel() {
									finish();
								}
							}).show(getSupportFragmentManager(), null);
						} else {
							Toast.makeText(ActivityCustomizeProduct.this, R.string.product_not_supported, Toast.LENGTH_SHORT).show();
							finish();
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Shows the product and loads the photos into the strip.
	 */
	private void showProduct(CustomizeProduct product) {
		customizeProduct = product;
		// The base class clears its photos when the user goes back to image upload
		ProductSession.currentProduct = product;
		customizeView.setProduct(product);
		// Photos load after the view has the product, in the order orderedPhotos gives.
		loadPhotos(orderedPhotos());
	}

	private void showProductInfo() {
		titleView.setText(product.getName());
		subtitleView.setText(productVariant.getName());
		priceView.setText(productVariant.getPriceInfo().getFormattedPrice());
		int count = selectedPhotos.size() + preselectedPhotos.size();
		label4.setText(getResources().getQuantityString(R.plurals.editor_photo_count, count, count));
	}

	/**
	 * Saves the preview image the cart shows, as the photo-book editor does.
	 *
	 * @return the file path, or "" when it could not be written
	 */
	private String savePreview() {
		// No preview bitmap gives "", the same as a failed write.
		Bitmap bitmap = customizeView.createPreview(PREVIEW_SIZE);
		if (bitmap == null) {
			return "";
		}
		File dir = new File(Constants.PREF_SAVED_IMAGES_PATH);
		// If the directory can't be made, opening the file throws and "" is returned.
		if (!dir.exists()) {
			dir.mkdirs();
		}
		Random random = new Random();
		File file;
		// The name is the product id followed by a random long, e.g. id 12 and -345 give
		// "12-345.png". It is drawn again while that file exists.
		do {
			file = new File(dir, String.valueOf(product.getId()) + random.nextLong() + ".png");
		} while (file.exists());
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality 100 is ignored.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Recycled on every path, after the write or its failure.
			bitmap.recycle();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Adds the product to the cart (or replaces the item it was opened from) and shows the cart.
	 */
	public void onClickAddToCart(View v) {
		// busy stops a second tap adding the item twice; customizeProduct stays null until the
		// build info has arrived.
		if (busy || customizeProduct == null) {
			return;
		}
		// Every area must hold a photo before the item can be added.
		if (!customizeView.isComplete()) {
			Toast.makeText(this, R.string.editor_customize_fill_all, Toast.LENGTH_SHORT).show();
			return;
		}
		busy = true;

		ArrayList<CustomizeProduct> list = new ArrayList<CustomizeProduct>();
		list.add(customizeProduct);
		// Product type 1 sends coasters back to this editor when the item is edited
		int productType = product.getId() == ProductIds.COASTERS ? 1 : -1;
		// One unit at the variant's price; the preview path may be "".
		CartItem cartItem = new CartItem(product.getId(), product.getName(), savePreview(), 1, productVariant.getPriceInfo().getPrice(),
			list, product, productVariant, buildOptionIndex, productType, -1);

		List<String> photoNames = new ArrayList<String>();
		List<String> photoJson = new ArrayList<String>();
		for (Map.Entry<String, GenericPhoto> entry : orderedPhotos().entrySet()) {
			photoNames.add(entry.getKey());
			photoJson.add(entry.getValue().toJson().toString());
		}
		// The photo lists are left unset on the item when there are no photos.
		if (photoNames.size() != 0) {
			cartItem.setSelectedPhotosNames(photoNames);
			cartItem.setSelectedPhotosJson(photoJson);
		}

		if (cartItemPosition != -1) {
			// Removing and adding at the same position keeps the item's place in the cart.
			getShoppingCart().removeItem(cartItemPosition);
			getShoppingCart().addItem(cartItem, cartItemPosition);
		} else {
			getShoppingCart().addItem(cartItem);
		}
		// The cart is saved before this screen closes.
		saveCart();
		finishedEditing = true;
		// RESULT_OK closes the screens that started this one, such as the layout screen, before
		// the cart opens.
		setResult(RESULT_OK);
		finish();
		onClickShoppingCart(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set in ActivitySideMenu.onCreate, so the content view comes after it
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customize_product);

		photoScroller = (HorizontalScrollView) findViewById(R.id.horizontalscrollview_customize_photos);
		thumbnailContainer = (LinearLayout) findViewById(R.id.linearlayout_customize_thumbnails);
		secondaryContainer = (LinearLayout) findViewById(R.id.linearlayout_customize_actions);
		dragLayer = (RelativeLayout) findViewById(R.id.layout_customize_drag);
		overlayLayer = (RelativeLayout) findViewById(R.id.layout_customize_overlay);
		titleView = (TextView) findViewById(R.id.textview_customize_title);
		subtitleView = (TextView) findViewById(R.id.textview_customize_subtitle);
		priceView = (TextView) findViewById(R.id.textview_customize_price);
		label1 = (TextView) findViewById(R.id.textview_customize_label1);
		label2 = (TextView) findViewById(R.id.textview_customize_label2);
		label3 = (TextView) findViewById(R.id.textview_customize_label3);
		label4 = (TextView) findViewById(R.id.textview_customize_label4);
		label5 = (TextView) findViewById(R.id.textview_customize_label5);
		customizeView = (CustomizeProductView) findViewById(R.id.customize_product_view);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		((TextView) findViewById(R.id.textview_title)).setText(R.string.editor_customize_title);

		// The base class reports every photo load here; it must be set before photos load
		setResultCallback(new SuperActivityCustomizeProduct.ResultCallback() {
			@Override
			public void onResult(boolean success) {
				if (!success) {
					Toast.makeText(ActivityCustomizeProduct.this, R.string.error_happened, Toast.LENGTH_SHORT).show();
				}
			}
		});

		CartItem cartItem = getIntent().getParcelableExtra("cart_item");
		buildOptionIndex = getIntent().getIntExtra("product_build_option_index", 0);
		// A cart item without a variant means the screen was opened from the cart. With a variant
		// it comes back from image upload with new photos.
		if (cartItem != null && !getIntent().hasExtra("product_variant")) {
			// Opened from the cart: the item's product with its photos where they were
			cartItemPosition = getIntent().getIntExtra("cart_item_position", -1);
			// Loads are reported to the view, and back returns to the cart
			reportLoads = true;
			product = cartItem.getProduct();
			productVariant = cartItem.getProductVariant();
			showProductInfo();
			// Only the item's first customized product is shown.
			showProduct(cartItem.getCustomizeProducts().get(0));
		} else {
			if (cartItem != null) {
				// Back from image upload with new photos for the cart item: it is replaced
				cartItemPosition = getIntent().getIntExtra("cart_item_position", -1);
			}
			product = getIntent().getParcelableExtra("product");
			productVariant = getIntent().getParcelableExtra("product_variant");
			showProductInfo();
			loadBuildInfo();
		}
	}
}
