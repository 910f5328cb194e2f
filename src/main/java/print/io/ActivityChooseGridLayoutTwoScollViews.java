/*
 * Lets the user pick one layout of a product variant before uploading images. onCreate reads the
 * product and variant from the intent, shows their names and price, and calls loadLayouts, which
 * fetches the variant's build info by SKU and on success lays out its options as tiles, two to a
 * row. Each tile draws a LayoutDiagram scaled from the option's design and image areas, and
 * tapping it starts image upload with this screen's extras plus the option index. A failed fetch
 * offers a retry dialog whose cancel closes the screen, and an OK result for the order request
 * closes this screen with OK as well.
 */
package print.io;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.Product;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.beans.productvariants.ProductBuildInfo.ProductBuildInfoType;
import print.io.beans.productvariants.ProductBuildInfoResponse;
import print.io.beans.productvariants.ProductBuildInfoSpace;
import print.io.beans.productvariants.ProductBuildOption;
import print.io.beans.productvariants.ProductVariant;
import print.io.network.RestClient;

import unnamed.ResponseCallback;
import unnamed.RetryDialog;
import unnamed.RetryListener;

/**
 * Throw pillow step after the pillow grid: shows the layouts of the chosen variant (the options
 * of its build info, whose image areas are the photo places) and goes on to image upload with the
 * chosen one as "product_build_option_index". A finished order returns RESULT_OK, so the grid
 * closes too.
 */
public class ActivityChooseGridLayoutTwoScollViews extends ActivitySideMenu {

	private LinearLayout rowsContainer;
	private View progressBar;
	private ProductVariant productVariant;

	/**
	 * Diagram of a layout: the design area with its image areas filled.
	 */
	private static class LayoutDiagram extends Drawable {

		/**
		 * Size of the design area in build-info units; draw scales it to fit the drawable's
		 * bounds.
		 */
		private final float width;
		private final float height;
		/**
		 * Image areas in the same units as width and height, painted in list order over the white
		 * design rectangle.
		 */
		private final List<RectF> areas;
		private final Paint designPaint = new Paint();
		private final Paint areaPaint = new Paint();
		private final Paint borderPaint = new Paint();
		/**
		 * Reused for every rectangle drawn, so draw allocates nothing per frame.
		 */
		private final RectF rect = new RectF();

		LayoutDiagram(float width, float height, List<RectF> areas) {
			this.width = width;
			this.height = height;
			this.areas = areas;
			designPaint.setColor(Color.WHITE);
			areaPaint.setColor(0xFF9DB9D3);
			borderPaint.setColor(0xFF999999);
			borderPaint.setStyle(Paint.Style.STROKE);
		}

		@Override
		public void draw(Canvas canvas) {
			Rect bounds = getBounds();
			// A zero size would make the scale below divide by zero, so nothing is drawn then.
			if (width <= 0 || height <= 0 || bounds.isEmpty()) {
				return;
			}
			// The smaller ratio keeps the aspect ratio: a 200x100 design in 100x100 bounds gives
			// scale min(0.5, 1.0) = 0.5, a 100x50 rectangle, and a top offset of (100 - 50) / 2 =
			// 25, centring it.
			float scale = Math.min(bounds.width() / width, bounds.height() / height);
			float left = bounds.left + (bounds.width() - width * scale) / 2;
			float top = bounds.top + (bounds.height() - height * scale) / 2;
			rect.set(left, top, left + width * scale, top + height * scale);
			canvas.drawRect(rect, designPaint);
			canvas.drawRect(rect, borderPaint);
			for (RectF area : areas) {
				// A small gap keeps neighbouring areas apart
				rect.set(left + area.left * scale + 1, top + area.top * scale + 1, left + area.right * scale - 1, top + area.bottom
					* scale - 1);
				canvas.drawRect(rect, areaPaint);
			}
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter colorFilter) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.TRANSLUCENT;
		}
	}

	/**
	 * One listener serves every tile; the Integer tag that createLayoutTile sets carries the
	 * option index.
	 */
	private final OnClickListener layoutClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			openImageUpload((Integer) v.getTag());
		}
	};

	/**
	 * Copies all extras of this screen's intent, such as product and variant, before adding the
	 * chosen index; the request code lets onActivityResult recognise a finished order.
	 */
	private void openImageUpload(int optionIndex) {
		Intent intent = new Intent(this, ActivityImageUpload.class);
		intent.putExtras(getIntent());
		intent.putExtra("product_build_option_index", optionIndex);
		startActivityForResult(intent, Constants.REQUEST_CODE_ORDER);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	/**
	 * A tile for the layout: its diagram, name and number of photos.
	 */
	private View createLayoutTile(ProductBuildOption option, int index, LinearLayout row) {
		// Width and height become the maxima over every design build info in all of the option's
		// spaces, so several design areas yield the largest extent.
		float width = 0;
		float height = 0;
		ArrayList<RectF> areas = new ArrayList<RectF>();
		for (ProductBuildInfoSpace space : option.getProductBuildInfoSpaces()) {
			for (ProductBuildInfo info : space.getProductBuildInfos()) {
				if (info.getType() == ProductBuildInfoType.DESIGN) {
					width = Math.max(width, info.getWidth());
					height = Math.max(height, info.getHeight());
				} else if (info.getType() == ProductBuildInfoType.IMAGE) {
					areas.add(new RectF(info.getX1(), info.getY1(), info.getX2(), info.getY2()));
				}
			}
		}
		// Without a design area the diagram spans the image areas
		for (RectF area : areas) {
			// This pass also stretches a design size that an area reaches past; with no design,
			// areas (0,0,50,40) and (50,0,100,40) give a 100x40 diagram.
			width = Math.max(width, area.right);
			height = Math.max(height, area.bottom);
		}

		// Inflated with the row as parent only for its layout params and left unattached, since
		// showLayouts adds it.
		View tile = inflater.inflate(R.layout.grid_item_layout_option, row, false);
		((ImageView) tile.findViewById(R.id.imageview_layout_option)).setImageDrawable(new LayoutDiagram(width, height, areas));
		((TextView) tile.findViewById(R.id.textview_layout_option_name)).setText(option.getName());
		((TextView) tile.findViewById(R.id.textview_layout_option_photos)).setText(getResources().getQuantityString(
			R.plurals.editor_photo_count, areas.size(), areas.size()));
		// The tag is the index within the fetched options, which ActivityImageUpload receives as
		// product_build_option_index.
		tile.setTag(index);
		tile.setOnClickListener(layoutClickListener);
		return tile;
	}

	private void showLayouts(List<ProductBuildOption> options) {
		rowsContainer.removeAllViews();
		LinearLayout row = null;
		for (int i = 0; i < options.size(); i++) {
			// Each even index starts a new horizontal row with weight sum 2, so tiles pair up:
			// five options give three rows, the last holding one tile.
			if (i % 2 == 0) {
				row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				row.setWeightSum(2);
				rowsContainer.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			}
			// row is never null here because index 0 always creates the first row.
			row.addView(createLayoutTile(options.get(i), i, row));
		}
	}

	private void loadLayouts() {
		progressBar.setVisibility(View.VISIBLE);
		// The progress bar stays visible until the response arrives; the handling runs inside
		// runOnUiThread because it touches views.
		RestClient.getProductBuildInfo(this, productVariant.getSku(), getLanguage(), new ResponseCallback<ProductBuildInfoResponse>() {

			@Override
			public void onResponse(final boolean success, final boolean valid, int errorType, final ProductBuildInfoResponse data) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressBar.setVisibility(View.GONE);
						// An invalid or null answer counts as a failure just like an unsuccessful
						// call.
						if (success && valid && data != null) {
							showLayouts(data.getOptions());
						} else {
							new RetryDialog(new RetryListener() {
								@Override
								public void onRetry() {
									// Retrying runs the whole load again, showing the progress bar
									// once more.
									loadLayouts();
								}

								@Override
								public void onCancel() {
									finish();
								}
							}).show(getSupportFragmentManager(), null);
						}
					}
				});
			}
		}).start();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A finished order closes this screen and, through its result, the pillow grid
		if (requestCode == Constants.REQUEST_CODE_ORDER && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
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
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_grid_layout);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		((TextView) findViewById(R.id.textview_title)).setText(R.string.editor_layout_title);
		rowsContainer = (LinearLayout) findViewById(R.id.linearlayout_choose_layout_rows);
		progressBar = findViewById(R.id.progressbar_choose_layout);

		Product product = getIntent().getParcelableExtra("product");
		productVariant = getIntent().getParcelableExtra("product_variant");
		((TextView) findViewById(R.id.textview_choose_layout_product)).setText(product.getName());
		((TextView) findViewById(R.id.textview_choose_layout_variant)).setText(productVariant.getName());
		((TextView) findViewById(R.id.textview_choose_layout_price)).setText(productVariant.getPriceInfo().getFormattedPrice());

		// Called last, after rowsContainer and progressBar are bound, since the response fills one
		// and hides the other.
		loadLayouts();
	}
}
