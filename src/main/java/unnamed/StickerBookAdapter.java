/*
 * Shows one row per subimage of a customized product, each with a sticker image, a shared design
 * overlay, a quantity label and a progress bar. Sizes are learned lazily: the first time row 0 is
 * built, pre-draw listeners record the measured sizes of the sticker and overlay views. They then
 * set the product's global scale, release the latch and call notifyDataSetChanged, so getView runs
 * again with the sizes known. Once the sizes are set, the overlay image is downloaded once and
 * scaled to the overlay size. Each subimage whose transform matrix is ready is rendered once into
 * a cached bitmap that later binds reuse.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import print.io.R;
import print.io.beans.CustomizeProduct;
import print.io.beans.CustomizeProductSubimage;
import print.io.beans.productvariants.ProductBuildInfo;
import print.io.imageloader.MyImageViewBookProduct;

public class StickerBookAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<CustomizeProductSubimage> subimages;
    /**
     * These fields are static, set by each constructor and read by the ViewHolder constructor, so
     * every instance shares the last product's build info.
     */
    static ProductBuildInfo imageInfo;
    static ProductBuildInfo designInfo;
    private int viewWidth=0;
    private int viewHeight=0;
    private int overlayWidth=0;
    private int overlayHeight=0;
    private CustomizeProduct product;
    private boolean needsOverlayLoad = true;
    /**
     * Counts the overlay download attempts left after a failure; starting at 2, at most three
     * loads are made.
     */
    private int retriesLeft;
    private Bitmap overlayBitmap;
    /**
     * Counted down in the first-row pre-draw listener, and only when both measured sizes are
     * non-zero.
     */
    private final CountDownLatch loadLatch;

    public StickerBookAdapter(Activity context, CustomizeProduct product, ArrayList<CustomizeProductSubimage> subimages, int productId, CountDownLatch latch) {
        this.context = context;
        inflater = context.getLayoutInflater();
        this.product = product;
        this.subimages = subimages;
        designInfo = product.getProductInfoDesign();
        imageInfo = product.getProductInfoImage();
        loadLatch = latch;
        retriesLeft = 2;
    }

    public ArrayList<CustomizeProductSubimage> getSubimages() {
        return subimages;
    }

    public int getViewWidth() {
        return viewWidth;
    }

    public int getViewHeight() {
        return viewHeight;
    }

    public int getOverlayWidth() {
        return overlayWidth;
    }

    public int getOverlayHeight() {
        return overlayHeight;
    }

    @Override
    public int getCount() {
        return subimages.size();
    }

    @Override
    public Object getItem(int position) {
        return subimages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.list_item_stickerbook, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The quantity is concatenated straight into the label, so 3 shows "Qty 3".
        holder.quantityView.setText("Qty " + subimages.get(position).quantity);
        // Measure the first row's views once before drawing
        if (position == 0 && (viewWidth == 0 || viewHeight == 0)) {
            holder.stickerImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    viewWidth = holder.stickerImage.getMeasuredWidth();
                    viewHeight = holder.stickerImage.getMeasuredHeight();
                    Log.i(StickerBookAdapter.class.getName(), "getView onPreDraw imageView width=" + viewWidth + " height=" + viewHeight);
                    // This scale fits the image box into the view on both axes: a 600x400 view
                    // over a box 300 wide and 100 high gives min(2, 4) = 2.
                    float minimumScale = Math.min(((float) viewWidth) / (imageInfo.getX2() - imageInfo.getX1()), ((float) viewHeight) / (imageInfo.getY2() - imageInfo.getY1()));
                    product.setGlobalScale(minimumScale);
                    if (viewWidth != 0 && viewHeight != 0) {
                        loadLatch.countDown();
                    }
                    holder.stickerImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    // Rebinds the rows now that the size is known.
                    notifyDataSetChanged();
                    return true;
                }
            });
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        if (position == 0 && (overlayHeight == 0 || overlayWidth == 0)) {
            holder.overlayImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    overlayWidth = holder.overlayImage.getMeasuredWidth();
                    overlayHeight = holder.overlayImage.getMeasuredHeight();
                    Log.i(StickerBookAdapter.class.getName(), "getView onPreDraw overlayView width=" + overlayWidth + " height=" + overlayHeight);
                    holder.overlayImage.getViewTreeObserver().removeOnPreDrawListener(this);
                    notifyDataSetChanged();
                    return true;
                }
            });
        }
        if (overlayHeight != 0 && overlayWidth != 0) {
            // The flag is cleared before the request, so later getView calls do not start a second
            // download while this one runs.
            if (needsOverlayLoad) {
                needsOverlayLoad = false;
                ImageLoader.loadImage(context, designInfo.getOverlayImageUrl(), holder.overlayImage, 0, Math.max(overlayWidth, overlayHeight), new ImageLoader.LoadCallback() {
                    @Override
                    public void onLoaded(boolean success) {
                        if (success) {
                            // The loaded drawable is rescaled to exactly the measured overlay size
                            // and stored on the product's first overlay as well as here.
                            overlayBitmap = Bitmap.createScaledBitmap(((BitmapDrawable) holder.overlayImage.getDrawable()).getBitmap(), overlayWidth, overlayHeight, true);
                            product.getOverlays().get(0).bitmap = overlayBitmap;
                            // Posting through the view queues the refresh on the UI thread.
                            holder.overlayImage.post(new Runnable() {

                                @Override
                                public void run() {
                                    StickerBookAdapter.this.notifyDataSetChanged();

                                }
                            });
                        } else {
                            if (retriesLeft > 0) {
                                // A failure re-arms the flag, but the retry starts only on the
                                // next getView call.
                                needsOverlayLoad = true;
                                retriesLeft--;
                            }
                        }
                    }
                });
            }
            if (overlayBitmap != null) {
                holder.overlayImage.setImageBitmap(overlayBitmap);
            }
        }
        if (viewWidth != 0 && viewHeight != 0) {
            // Row states are checked in order: with no source bitmap the spinner shows; a cached
            // rendered bitmap is shown as it is; a ready matrix triggers a one-time render;
            // anything else keeps the spinner.
            if (subimages.get(position).fullBitmap == null) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.stickerImage.setImageDrawable(null);
                Log.i(StickerBookAdapter.class.getName(), "getView Bitmap on position=" + position + "is NULL");
            } else if (subimages.get(position).bitmap != null) {
                holder.progressBar.setVisibility(View.GONE);
                // The identity matrix is used because the cached bitmap already has the transform
                // drawn into it.
                holder.stickerImage.setImageMatrix(new Matrix());
                holder.stickerImage.setImageBitmap(subimages.get(position).bitmap);
            } else if (subimages.get(position).isMatrixInitialized) {
                holder.progressBar.setVisibility(View.GONE);
                holder.stickerImage.setScaleType(ScaleType.MATRIX);
                holder.stickerImage.setImageMatrix(new Matrix());
                holder.stickerImage.setImageMatrix(subimages.get(position).matrix);
                holder.stickerImage.setImageBitmap(subimages.get(position).fullBitmap);

                // Render the transformed image once into a cached bitmap
                subimages.get(position).bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(subimages.get(position).bitmap);
                holder.stickerImage.layout(0, 0, viewWidth, viewHeight);
                holder.stickerImage.draw(canvas);
                subimages.get(position).left = imageInfo.getX1();
                subimages.get(position).right = imageInfo.getX2();
                subimages.get(position).top = imageInfo.getY1();
                subimages.get(position).bottom = imageInfo.getY2();
            } else {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.stickerImage.setImageDrawable(null);
            }
        }
        return convertView;
    }

	public static class ViewHolder {
		public MyImageViewBookProduct stickerImage;
		public MyImageViewBookProduct overlayImage;
        public TextView quantityView;
        public ProgressBar progressBar;

		public ViewHolder(View rootView) {
			stickerImage = (MyImageViewBookProduct) rootView.findViewById(R.id.imageview_stickerbook);
			// Reads the static build info, so a holder must be built after an adapter constructor
			// has set it.
			stickerImage.setBuildInfo(StickerBookAdapter.imageInfo);
			overlayImage = (MyImageViewBookProduct) rootView.findViewById(R.id.imageview_overlay);
			overlayImage.setBuildInfo(StickerBookAdapter.designInfo);
			quantityView = (TextView) rootView.findViewById(R.id.textview_quantity);
			progressBar = (ProgressBar) rootView.findViewById(R.id.image_progress);
		}
	}



}
