/*
 * An editor view that lets the user pan, pinch-zoom and rotate a picture behind a centered crop
 * window, then reads back the pixels inside that window. setSubimage loads a subimage's bitmap and
 * matrix and requests layout; onLayout sizes and centers the crop window, derives previewScale and
 * moves the matrix into view coordinates. The touch listener, ScaleListener and animateRotation
 * all edit the same matrix, and unless readOnly they keep imageRect in step so the image edges can
 * be pushed back over the window. getCroppedBitmap turns the window back into subimage units and
 * stores the bitmap and matrix on the subimage, so setSubimage and a layout pass must come first.
 */
package print.io.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView.ScaleType;

import print.io.beans.CustomizeProductSubimage;
import print.io.imageloader.MyImageView;

import unnamed.ConnectionErrorHandler;
import unnamed.DisplayHelper;

@SuppressLint("ClickableViewAccessibility")
public class TouchImageView extends MyImageView {

	private static final String TAG = "TouchImageView";
	/**
	 * Only TOUCH_DRAG lets ACTION_MOVE pan; after a pinch or a lifted finger it stays NONE until
	 * the next ACTION_DOWN.
	 */
	int touchMode = NONE;
	PointF lastPoint = new PointF();
	PointF downPoint = new PointF();
	/**
	 * Maps drawable pixels to view pixels; null until setSubimage supplies it.
	 */
	Matrix matrix;
	float[] matrixValues;
	int viewWidth, viewHeight, lastWidth, lastHeight;
	static final int NONE = 0;
	static final int TOUCH_DRAG = 1;
	static final int TOUCH_ZOOM = 2;
	ScaleGestureDetector scaleDetector;
	Context context;
	/**
	 * Current zoom: starts at previewScale and is multiplied by each accepted pinch factor.
	 */
	private double saveScale = 1;
	/**
	 * View pixels per subimage unit; for a 1000x800 view and a 400x200 crop it is min(2.5, 4) *
	 * 0.75 = 1.875.
	 */
	private double previewScale = 1;
	private CustomizeProductSubimage savedSubimage;
	private CustomizeProductSubimage subimage;
	private int drawableWidth;
	private int drawableHeight;
	/**
	 * The crop window in view pixels, recomputed in onLayout.
	 */
	private float cropX;
	private float cropY;
	private float cropWidth;
	private float cropHeight;
	private float sizeFactor;
	private boolean touched;
	private float focusX;
	private float focusY;
	private Paint overlayPaint;

	private boolean readOnly;
	/**
	 * Drawable bounds mapped through the matrix, i.e. where the image sits on screen; built only
	 * when not readOnly, so it stays null otherwise.
	 */
	private RectF imageRect = null;
	private RectF baseRect = null;
	/**
	 * -2 means no fill behind the image; any other value is painted inside the crop window.
	 */
	private int selectedColor = -2;
	private Paint selectedPaint;
	/**
	 * Created when the class is first used and bound to that thread's Looper; the rotation thread
	 * posts matrix updates through it.
	 */
	private static Handler handler = new Handler();
	
	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TouchImageView(final Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setClickable(true);
		this.context = context;
		// Pinch gestures are routed to ScaleListener through this detector.
		scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		matrixValues = new float[9];
		// MATRIX scale type makes setImageMatrix decide where the drawable is drawn.
		setScaleType(ScaleType.MATRIX);
		overlayPaint = new Paint();
		overlayPaint.setColor(Color.BLACK);
		// Half-transparent black dims everything outside the crop window.
		overlayPaint.setAlpha(128);
		overlayPaint.setStyle(Style.FILL);

		setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent rawEvent) {
				// Every event reaches the detector first, so zoom callbacks run before the drag
				// handling below.
				scaleDetector.onTouchEvent(rawEvent);

				PointF curr = new PointF(rawEvent.getX(), rawEvent.getY());

				switch (rawEvent.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
					lastPoint.set(curr);
					// downPoint is kept to tell a tap from a drag on ACTION_UP.
					downPoint.set(lastPoint);
					touchMode = TOUCH_DRAG;

					touched = true;
					break;
				case MotionEvent.ACTION_UP:
					touchMode = NONE;
					// A tap is under 3 px of travel on both axes: down at (100,100), up at
					// (102,98) gives 2 and 2, so performClick runs.
					int xDiff = (int) Math.abs(curr.x - downPoint.x);
					int yDiff = (int) Math.abs(curr.y - downPoint.y);
					if (xDiff < 3 && yDiff < 3)
						performClick();

					touched = true;
					break;
				case MotionEvent.ACTION_POINTER_UP:
					touchMode = NONE;
					break;
				case MotionEvent.ACTION_MOVE:

					if (touchMode == TOUCH_DRAG) {
						float deltaX = curr.x - lastPoint.x;
						float deltaY = curr.y - lastPoint.y;
						lastPoint.set(curr.x, curr.y);
						
						// Keep the image covering the crop rectangle
						if (!readOnly) {
							// Clamp so no image edge enters the window: with cropX 125, left 100
							// and deltaX 40, 140 > 125 so deltaX becomes 25 and the left edge
							// lands on the window edge. Needs imageRect, so layout must have run.
							if (deltaX + imageRect.left > cropX) {
								deltaX = cropX - imageRect.left;
							} else if (deltaX + imageRect.right < cropX + cropWidth) {
								deltaX = cropX + cropWidth - imageRect.right;
							}

							if (deltaY + imageRect.top > cropY) {
								deltaY = cropY - imageRect.top;
							} else if (deltaY + imageRect.bottom < cropY + cropHeight) {
								deltaY = cropY + cropHeight - imageRect.bottom;
							}
						}
						
						matrix.postTranslate(deltaX, deltaY);
						// Refresh imageRect so the next move clamps against the new position.
						if (!readOnly) matrix.mapRect(imageRect, baseRect);
					}
					break;
				}

				setImageMatrix(matrix);

				invalidate();
				return true;
			}

		});
	}

	/**
	 * Turns the image 90 degrees counterclockwise in 45 steps of 2 degrees around the view center
	 * on a background thread, posting each matrix to the UI handler about 5 ms apart, then, if
	 * editable, grows and shifts it to cover the window again.
	 */
	public void animateRotation() {
		new Thread() {
			@Override
			public void run() {
				try {
					for (int i = 0; i < 45; i++) {
						matrix.postRotate(-2, viewWidth / 2, viewHeight / 2);
						if (!readOnly) matrix.mapRect(imageRect, baseRect);
						
						handler.post(new Runnable() {
							@Override
							public void run() {								
								setImageMatrix(matrix);
							}

						});
						Thread.sleep(5);
					}
					
					if (readOnly) return;
					
					float widthFactor = 1;
					float heightFactor = 1;
					// If rotation left a side shorter than the window, e.g. 600 wide against 750,
					// the factor is 1.25; the larger factor is used so both sides cover.
					if ((imageRect.right - imageRect.left) < cropWidth) widthFactor = cropWidth / (imageRect.right - imageRect.left);
					if ((imageRect.bottom - imageRect.top) < cropHeight) heightFactor = cropHeight / (imageRect.bottom - imageRect.top);
					if (widthFactor != 1 || heightFactor != 1) {
						float scale = Math.max(widthFactor, heightFactor);
						Log.i(TAG, "----------Scaling image after rotate for " + scale);
						// Scaling about the origin also moves the image, which the translation
						// step below corrects.
						matrix.postScale(scale, scale);
						matrix.mapRect(imageRect, baseRect);
					}
					
					
					float deltaX = 0;
					float deltaY = 0;
					
					if (imageRect.left > cropX) {
						deltaX = cropX - imageRect.left;
					} else if (imageRect.right < cropX + cropWidth) {
						deltaX = cropX + cropWidth - imageRect.right;
					}

					if (imageRect.top > cropY) {
						deltaY = cropY - imageRect.top;
					} else if (imageRect.bottom < cropY + cropHeight) {
						deltaY = cropY + cropHeight - imageRect.bottom;
					}
					
					if (deltaX != 0 || deltaY != 0) {
						matrix.postTranslate(deltaX, deltaY);
						matrix.mapRect(imageRect, baseRect);
					}
									
					handler.post(new Runnable() {
						@Override
						public void run() {								
							setImageMatrix(matrix);
						}

					});
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void setSubimage(CustomizeProductSubimage subimage, float sizeFactor, boolean readOnly, int selectedColor) {
		this.subimage = subimage;
		this.sizeFactor = sizeFactor;
		this.savedSubimage = new CustomizeProductSubimage(subimage);
		// The view edits its own Matrix copy; the subimage only gets a new matrix in
		// getCroppedBitmap.
		this.matrix = new Matrix(subimage.matrix);
		// The next layout places this matrix, even at the size of the last one.
		lastWidth = lastHeight = 0;
		setImageBitmap(subimage.fullBitmap);
		// Placeholder until onLayout recomputes previewScale for this subimage.
		this.saveScale = this.previewScale;
		this.readOnly = readOnly;
		this.selectedColor = selectedColor;
		Log.i("Init TouchImageView", "Selected color:" + Integer.toHexString(this.selectedColor));
		// Builds the fill paint only when a color other than the -2 marker is given.
		if (this.selectedColor != -2) {
			selectedPaint = new Paint();
			selectedPaint.setColor(selectedColor);
			selectedPaint.setStyle(Style.FILL);
		}
		ConnectionErrorHandler.log("saveScale = previewScale = " + this.saveScale);
		// The layout pass sizes the crop window and places the matrix.
		requestLayout();
	}
	
	public void restoreSubimage() {
		// Puts the state captured by setSubimage back on the subimage; the view's matrix is left
		// as is.
		this.subimage.copyFrom(this.savedSubimage);
	}

	public Bitmap getCroppedBitmap() {
		Matrix matrix = new Matrix(getImageMatrix());
		matrix.getValues(matrixValues);
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];

		if (subimage.fullBitmap != null) ConnectionErrorHandler.log("Bitmap: W:" + subimage.fullBitmap.getWidth() + " H:" + subimage.fullBitmap.getHeight());
		ConnectionErrorHandler.log("Crop:   X1:" + (int) ((cropX - transX) / saveScale) + " Y1:" + (int) ((cropY - transY) / saveScale));
		ConnectionErrorHandler.log("        X2:" + (int)(cropWidth/saveScale) + " Y2:" + (int)(cropHeight/saveScale));

		Log.i(TAG, "getCroppedBitmap subimage.scale=" + subimage.scale);
		Bitmap bmp;
		buildDrawingCache();
		// Reads the on-screen window from the drawing cache; the overlay lies outside it, but a
		// selected fill inside it is included.
		bmp = Bitmap.createBitmap(getDrawingCache(), (int) (cropX), (int) (cropY), (int)cropWidth, (int)cropHeight);
		// Returns to subimage units: 750x375 at previewScale 1.875 gives 400x200.
		int scaledWidth = (int) Math.ceil(bmp.getWidth() / previewScale);
		int scaledHeight = (int) Math.ceil(bmp.getHeight() / previewScale);
		bmp = Bitmap.createScaledBitmap(bmp, scaledWidth, scaledHeight, true);
		subimage.bitmap = bmp;
		
		ConnectionErrorHandler.log("cropped... cropRectOffsetX:" + cropX + " cropRectOffsetY:" + cropY);
		ConnectionErrorHandler.log("cropped... transX:" + transX + " transY:" + transY);

		// Inverse of onLayout's scale-then-translate, so the stored matrix maps drawable pixels
		// into the cropped bitmap's space and survives a different view size.
		matrix.postTranslate(-cropX, -cropY);
		matrix.postScale((float)(1.0/previewScale), (float)(1.0/previewScale));
		subimage.matrix = new Matrix(matrix);
		subimage.isMatrixInitialized = true;
		DisplayHelper.logMatrix(subimage.matrix, "saving matrix:");
		
		// Frees the cache built above.
		destroyDrawingCache();
		return bmp;
	}

	@Override
	protected void onDraw(Canvas canvas) {

		// Drawn before the image so transparent parts of the picture show the selected color.
		if (selectedColor != -2)canvas.drawRect(cropX, cropY, cropX+cropWidth, cropY+cropHeight, selectedPaint);		
		super.onDraw(canvas);
		
		//Draw crop borders
		canvas.drawRect(0, 0, viewWidth, cropY, overlayPaint);
		canvas.drawRect(cropX+cropWidth, cropY, viewWidth, cropY+cropHeight, overlayPaint);		
		canvas.drawRect(0, cropY, cropX, cropY+cropHeight, overlayPaint);
		canvas.drawRect(0, cropY+cropHeight, viewWidth, viewHeight, overlayPaint);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();

		// Runs once per size; setSubimage zeroes lastWidth and lastHeight to force a pass, and
		// zero sizes are skipped.
		if ((lastWidth == viewWidth && lastHeight == viewHeight) || viewWidth == 0 || viewHeight == 0)
			return;

		lastWidth = viewWidth;
		lastHeight = viewHeight;

		Drawable drawable = getDrawable();
		// Without a drawable with a size, crop values and imageRect stay as before.
		if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0)
			return;

		drawableWidth = drawable.getIntrinsicWidth();
		drawableHeight = drawable.getIntrinsicHeight();

		double widthDiff = viewWidth - (saveScale * drawableWidth);
		double heightDiff = viewHeight - (saveScale * drawableHeight);
		double pHorizontalSpace = widthDiff / 2;
		double pVerticalSpace = heightDiff / 2;

		// Crop size in subimage units, then fitted to 75% of the view's tighter dimension.
		cropWidth = ((subimage.right - subimage.left) * sizeFactor);
		cropHeight = ((subimage.bottom - subimage.top) * sizeFactor);

		previewScale = Math.min(viewWidth / cropWidth, viewHeight / cropHeight) * .75f;
		cropWidth *= previewScale;
		cropHeight *= previewScale;
		saveScale = previewScale;
		Log.i(TAG, "ON_LAYOUT subimage.scale=" + subimage.scale);
		// An editable subimage whose scale is still 1 takes the preview scale as its starting
		// zoom.
		if (!readOnly && subimage.scale == 1) subimage.scale = saveScale;
		Log.i(TAG, "ON_LAYOUT subimage.scale=" + subimage.scale);
		// Calculate crop position inside view
		cropX = viewWidth - cropWidth;
		cropY = viewHeight - cropHeight;
		cropX /= 2;
		cropY /= 2;

		ConnectionErrorHandler.log("CropRect W:" + cropWidth + " H:" + cropHeight + " in editor");
		ConnectionErrorHandler.log("Subimage W:" + drawableWidth + " H:" + drawableHeight + " in editor");
		ConnectionErrorHandler.log("previewScaling:" + previewScale);

		if (subimage.isMatrixInitialized) {
			ConnectionErrorHandler.log("Matrix ALREADY INITIALIZED");
			DisplayHelper.logMatrix(matrix, "before previewScale");
			matrix.postScale((float)previewScale, (float)previewScale);
			DisplayHelper.logMatrix(matrix, "after previewScale");
		} else {
			ConnectionErrorHandler.log("Matrix NOT initialized");
			DisplayHelper.logMatrix(matrix, "before scaling");
			matrix.postScale((float)previewScale, (float)previewScale);
			DisplayHelper.logMatrix(matrix, "after scaling");

			ConnectionErrorHandler.log("SubimageScaled W:" + drawableWidth * previewScale + " H:" + drawableHeight * previewScale + " in editor");
		}
		// Moves the matrix origin to the window's top-left corner.
		matrix.postTranslate(cropX, cropY);

		if (!readOnly) {		
			// baseRect is the drawable's own bounds, mapped through the matrix whenever it
			// changes.
			baseRect = new RectF(0, 0, drawableWidth, drawableHeight);
			imageRect = new RectF();
			matrix.mapRect(imageRect, baseRect);
		}
		
		setImageMatrix(matrix);
	}

	class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			touchMode = TOUCH_ZOOM;
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			float mScaleFactor = detector.getScaleFactor();
			// Do not allow zooming out below the preview scale
			if (!readOnly) {
				// Rejects a pinch that would take the zoom to previewScale or below: scale 1.9,
				// factor 0.98 gives 1.862, so nothing changes; returning true makes the detector
				// measure the next factor from here.
				if (subimage.scale * mScaleFactor <= previewScale) return true;
				else subimage.scale *= mScaleFactor;
			}
						
			saveScale *= mScaleFactor;

			focusX = detector.getFocusX();
			focusY = detector.getFocusY();

			// Zooms about the fingers' focus point, which can open a gap over the window that is
			// closed below.
			matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
			if (!readOnly) {
				matrix.mapRect(imageRect, baseRect);

				float deltaX = 0;
				float deltaY = 0;
				
				if (imageRect.left > cropX) {
					deltaX = cropX - imageRect.left;
				} else if (imageRect.right < cropX + cropWidth) {
					deltaX = cropX + cropWidth - imageRect.right;
				}

				if (imageRect.top > cropY) {
					deltaY = cropY - imageRect.top;
				} else if (imageRect.bottom < cropY + cropHeight) {
					deltaY = cropY + cropHeight - imageRect.bottom;
				}

				if (deltaX != 0 || deltaY != 0) {
					matrix.postTranslate(deltaX, deltaY);
					matrix.mapRect(imageRect, baseRect);			
				}
			}

			return true;
		}
	}
}
