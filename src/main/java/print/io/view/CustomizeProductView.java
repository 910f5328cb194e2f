package print.io.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.imageloader.MyImageView;
import print.io.superactivities.SuperActivityCustomizeProduct;
import print.io.superactivities.SuperActivityCustomizeProduct.ProductItem;

import unnamed.ConnectionErrorHandler;

/**
 * Draws a product being customized: its overlay image, its image areas (the subimages of the
 * {@link CustomizeProduct}) and the photos dropped on them. While a photo is dragged the areas are
 * outlined and the one under the finger is highlighted. Photos are read from the editor's cache
 * files, named after the photo id.
 */
public class CustomizeProductView extends View {

	/** Longer side, in pixels, to which photos are decoded */
	private static final int PHOTO_SIZE = 1024;

	/**
	 * Null until setProduct. Drawing, hit tests and isComplete treat null as nothing shown.
	 */
	private CustomizeProduct product;
	/**
	 * Design size in the same units as the area rects; 0 when neither the build info nor the areas
	 * give one.
	 */
	private float designWidth;
	private float designHeight;
	private Bitmap overlay;
	/** Decoded photos by photo id; filled from loader threads too */
	private final SparseArray<Bitmap> photoBitmaps = new SparseArray<Bitmap>();

	private boolean dragging;
	/**
	 * Index into the product's subimages of the area under the finger, or -1.
	 */
	private int highlighted = -1;

	private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint productPaint = new Paint();
	private final Paint areaPaint = new Paint();
	private final Paint borderPaint = new Paint();
	private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint highlightPaint = new Paint();
	private final Paint numberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * source, target and location are shared by drawing, hit tests and previews, so these must not
	 * run at the same time.
	 */
	private final Rect source = new Rect();
	private final RectF target = new RectF();
	private final int[] location = new int[2];

	public CustomizeProductView(Context context) {
		this(context, null);
	}

	public CustomizeProductView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Strokes and numbers scale with density. For example, the outline is 2 px at density 1
		// and 4 px at density 2.
		float density = getResources().getDisplayMetrics().density;
		productPaint.setColor(Color.WHITE);
		areaPaint.setColor(0x66999999);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(density);
		borderPaint.setColor(Color.WHITE);
		outlinePaint.setStyle(Paint.Style.STROKE);
		outlinePaint.setStrokeWidth(2 * density);
		outlinePaint.setColor(0xFF2F8FD8);
		highlightPaint.setColor(0x662F8FD8);
		numberPaint.setColor(Color.WHITE);
		numberPaint.setTextSize(24 * density);
		numberPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Shows the product; its overlay image is downloaded in the background. The design size comes
	 * from the design build info, or from the areas when there is none.
	 */
	public void setProduct(CustomizeProduct product) {
		this.product = product;
		ProductBuildInfo design = product.getProductInfoDesign();
		designWidth = design != null ? design.getWidth() : 0;
		designHeight = design != null ? design.getHeight() : 0;
		// A missing or non-positive size falls back to the extent of the areas. Areas ending at
		// right 600 and bottom 400 give 600 x 400.
		if (designWidth <= 0 || designHeight <= 0) {
			for (CustomizeProductSubimage subimage : product.getSubimages()) {
				designWidth = Math.max(designWidth, subimage.right);
				designHeight = Math.max(designHeight, subimage.bottom);
			}
		}
		// Cleared so the previous product's overlay is not drawn on this one while the new one
		// loads.
		overlay = null;
		if (design != null && design.getOverlayImageUrl() != null && design.getOverlayImageUrl().length() > 0) {
			loadOverlay(design.getOverlayImageUrl());
		}
		refresh();
	}

	private void loadOverlay(final String url) {
		new Thread() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					try {
						final Bitmap bitmap = BitmapFactory.decodeStream(in);
						// The bitmap is handed to the UI thread, where onDraw reads overlay. When
						// decodeStream returns null, the product is drawn without an overlay.
						post(new Runnable() {
							@Override
							public void run() {
								overlay = bitmap;
								invalidate();
							}
						});
					} finally {
						in.close();
					}
				} catch (IOException e) {
					// The product is drawn without its overlay
					ConnectionErrorHandler.logWarning("CustomizeProductView", "Cannot load overlay " + url + ": " + e);
				}
			}
		}.start();
	}

	/**
	 * @return true when every image area holds a photo
	 */
	public boolean isComplete() {
		if (product == null) {
			return false;
		}
		// A product with no areas counts as complete.
		for (CustomizeProductSubimage subimage : product.getSubimages()) {
			if (subimage.photoData == null) {
				return false;
			}
		}
		return true;
	}

	private File cacheFile(int photoId) {
		// Null when external storage is unavailable; the photo then counts as not cached.
		File dir = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return dir != null ? new File(dir, photoId + ".jpg") : null;
	}

	/**
	 * Decodes the cached photo to about PHOTO_SIZE pixels; null when it is not cached.
	 */
	private Bitmap decodePhoto(int photoId) {
		File file = cacheFile(photoId);
		if (file == null || !file.exists()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the size, so a large file is never decoded at full size.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		int longer = Math.max(options.outWidth, options.outHeight);
		options.inSampleSize = 1;
		// The sample size doubles while the result stays at least PHOTO_SIZE. A 4000 px side gives
		// 2 (2000 px); 5000 gives 4 (1250 px). An unreadable file reports -1, keeps 1, and decodes
		// to null.
		while (longer / (options.inSampleSize * 2) >= PHOTO_SIZE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	private boolean isPlaced(int photoId) {
		if (product != null) {
			for (CustomizeProductSubimage subimage : product.getSubimages()) {
				if (subimage.photoData != null && subimage.photoData.getId() == photoId) {
					return true;
				}
			}
		}
		return false;
	}

	private Bitmap getPhotoBitmap(int photoId) {
		// Locked because markPhotoLoaded adds entries from loader threads.
		synchronized (photoBitmaps) {
			return photoBitmaps.get(photoId);
		}
	}

	/**
	 * Decodes the placed photos that have reached the cache, marks the thumbnails of the placed
	 * photos and redraws. Runs on the UI thread.
	 */
	public void refresh() {
		if (product != null) {
			for (CustomizeProductSubimage subimage : product.getSubimages()) {
				// Photos that already have a bitmap are not read again.
				if (subimage.photoData != null && getPhotoBitmap(subimage.photoData.getId()) == null) {
					Bitmap bitmap = decodePhoto(subimage.photoData.getId());
					if (bitmap != null) {
						synchronized (photoBitmaps) {
							photoBitmaps.put(subimage.photoData.getId(), bitmap);
						}
					}
				}
			}
			markPlacedThumbnails();
		}
		invalidate();
	}

	/**
	 * Called from a loader thread once the photo's cache file is complete: a placed photo (an item
	 * opened from the cart) is decoded and drawn.
	 */
	public void markPhotoLoaded(int photoId) {
		// Photos that are not on the product, or already decoded, are skipped.
		if (isPlaced(photoId) && getPhotoBitmap(photoId) == null) {
			Bitmap bitmap = decodePhoto(photoId);
			if (bitmap != null) {
				synchronized (photoBitmaps) {
					photoBitmaps.put(photoId, bitmap);
				}
				// postInvalidate, since this runs off the UI thread.
				postInvalidate();
			}
		}
	}

	/**
	 * Shows the check mark on the thumbnails of the photos that are on the product.
	 */
	private void markPlacedThumbnails() {
		// Thumbnails exist only in the editor activity; in any other context there is nothing to
		// mark.
		if (!(getContext() instanceof SuperActivityCustomizeProduct)) {
			return;
		}
		ArrayList<ProductItem> items = ((SuperActivityCustomizeProduct) getContext()).getLoadedImages();
		if (items == null) {
			return;
		}
		for (ProductItem item : items) {
			// The mark shows exactly when the photo is on some area, so a photo that was replaced
			// loses its mark.
			int visibility = isPlaced(item.photo.getId()) ? View.VISIBLE : View.GONE;
			if (item.checkIcon != null) {
				item.checkIcon.setVisibility(visibility);
			}
			if (item.overlay != null) {
				item.overlay.setVisibility(visibility);
			}
		}
	}

	/**
	 * A thumbnail was touched: the areas are outlined as drop targets.
	 */
	public void startDrag() {
		dragging = true;
		invalidate();
	}

	public void endDrag() {
		dragging = false;
		highlighted = -1;
		invalidate();
	}

	/**
	 * Highlights the image area under the finger.
	 *
	 * @param rawPoint the finger in screen coordinates
	 * @return true when the finger is over an image area
	 */
	public boolean dragOver(PointF rawPoint) {
		getLocationOnScreen(location);
		// Screen to view coordinates, by subtracting the view's own position on screen.
		int area = areaAt(rawPoint.x - location[0], rawPoint.y - location[1]);
		// Redraws only when the highlighted area changes, not on every move.
		if (area != highlighted) {
			highlighted = area;
			invalidate();
		}
		return area >= 0;
	}

	/**
	 * Puts the dragged photo on the highlighted area, replacing the photo that was there.
	 */
	public void dropImage(MyImageView dragImage, ProductItem item) {
		// A drop outside every area leaves the product as it was.
		if (product == null || highlighted < 0 || item.photo == null) {
			return;
		}
		int photoId = item.photo.getId();
		product.getSubimages().get(highlighted).photoData = item.photo;
		if (getPhotoBitmap(photoId) == null) {
			Bitmap bitmap = decodePhoto(photoId);
			if (bitmap == null) {
				// Not cached yet: the thumbnail stands in until refresh finds the file
				Drawable drawable = dragImage.getDrawable();
				if (drawable instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable) drawable).getBitmap();
				}
			}
			if (bitmap != null) {
				synchronized (photoBitmaps) {
					photoBitmaps.put(photoId, bitmap);
				}
			}
		}
		// The drop ends the highlight; dragging stays on until endDrag.
		highlighted = -1;
		markPlacedThumbnails();
		invalidate();
	}

	/**
	 * The product as it is now, no larger than maxSize pixels on its longer side, for the cart.
	 */
	public Bitmap createPreview(int maxSize) {
		if (product == null || designWidth <= 0 || designHeight <= 0) {
			return null;
		}
		// The preview only ever shrinks. A 3000 x 2000 design with maxSize 600 gives scale 0.2 and
		// a 600 x 400 preview.
		float scale = Math.min(1, maxSize / Math.max(designWidth, designHeight));
		// At least 1 x 1, since createBitmap rejects a size of zero.
		Bitmap preview = Bitmap.createBitmap(Math.max(1, Math.round(designWidth * scale)), Math.max(1, Math.round(designHeight * scale)),
			Bitmap.Config.ARGB_8888);
		// Drawn at offset 0, without drag marks or numbers.
		drawProduct(new Canvas(preview), scale, 0, 0, false);
		return preview;
	}

	/**
	 * Index of the area at the point (view coordinates), or -1.
	 */
	private int areaAt(float x, float y) {
		if (product == null) {
			return -1;
		}
		// Scale 0, before layout, makes every rect empty, so contains fails and -1 is returned.
		float scale = viewScale();
		ArrayList<CustomizeProductSubimage> subimages = product.getSubimages();
		for (int i = 0; i < subimages.size(); i++) {
			areaRect(subimages.get(i), scale, offsetX(scale), offsetY(scale), target);
			// Where areas overlap, the first one in list order wins.
			if (target.contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	private float viewScale() {
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (designWidth <= 0 || designHeight <= 0 || width <= 0 || height <= 0) {
			return 0;
		}
		// Fits the design inside the padding and keeps its proportions. A 1000 x 500 design in a
		// 400 x 400 view gives 0.4.
		return Math.min(width / designWidth, height / designHeight);
	}

	private float offsetX(float scale) {
		// Centres the scaled design. In the 0.4 example x gets no extra space and y gets (400 -
		// 200) / 2 = 100.
		return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - designWidth * scale) / 2;
	}

	private float offsetY(float scale) {
		return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - designHeight * scale) / 2;
	}

	private static void areaRect(CustomizeProductSubimage subimage, float scale, float offsetX, float offsetY, RectF rect) {
		rect.set(offsetX + subimage.left * scale, offsetY + subimage.top * scale, offsetX + subimage.right * scale, offsetY
			+ subimage.bottom * scale);
	}

	/**
	 * Draws the bitmap filling the rect, cropped to the rect's proportions around its centre.
	 */
	private void drawCropped(Canvas canvas, Bitmap bitmap, RectF rect) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Keeps the rect's proportions. A 400 x 300 bitmap in a square rect keeps columns 50 to
		// 350.
		float aspect = rect.width() / rect.height();
		if (width > height * aspect) {
			int cropped = Math.round(height * aspect);
			source.set((width - cropped) / 2, 0, (width + cropped) / 2, height);
		} else {
			int cropped = Math.round(width / aspect);
			source.set(0, (height - cropped) / 2, width, (height + cropped) / 2);
		}
		canvas.drawBitmap(bitmap, source, rect, bitmapPaint);
	}

	/**
	 * Draws the product at the scale and offset; the drag marks and area numbers only on screen.
	 */
	private void drawProduct(Canvas canvas, float scale, float offsetX, float offsetY, boolean onScreen) {
		// White backing first, then the overlay, then the areas, so photos cover the overlay.
		target.set(offsetX, offsetY, offsetX + designWidth * scale, offsetY + designHeight * scale);
		canvas.drawRect(target, productPaint);
		if (overlay != null) {
			canvas.drawBitmap(overlay, null, target, bitmapPaint);
		}
		// Callers make sure product is not null.
		ArrayList<CustomizeProductSubimage> subimages = product.getSubimages();
		for (int i = 0; i < subimages.size(); i++) {
			CustomizeProductSubimage subimage = subimages.get(i);
			areaRect(subimage, scale, offsetX, offsetY, target);
			// Empty areas are skipped; drawCropped needs a positive height to compute the aspect.
			if (target.width() <= 0 || target.height() <= 0) {
				continue;
			}
			Bitmap bitmap = subimage.photoData != null ? getPhotoBitmap(subimage.photoData.getId()) : null;
			if (bitmap != null) {
				drawCropped(canvas, bitmap, target);
			} else {
				canvas.drawRect(target, areaPaint);
				if (onScreen) {
					// Numbers are 1-based. ascent is negative, so the baseline moves down by half
					// the text height to centre it.
					canvas.drawText(Integer.toString(i + 1), target.centerX(), target.centerY() - (numberPaint.ascent() + numberPaint.descent()) / 2,
						numberPaint);
				}
			}
			if (onScreen) {
				if (dragging && i == highlighted) {
					canvas.drawRect(target, highlightPaint);
				}
				// Areas are told apart by their border, outlined as drop targets while dragging
				canvas.drawRect(target, dragging ? outlinePaint : borderPaint);
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float scale = viewScale();
		// Nothing is drawn before layout or without a design size.
		if (product == null || scale <= 0) {
			return;
		}
		drawProduct(canvas, scale, offsetX(scale), offsetY(scale), true);
	}
}
