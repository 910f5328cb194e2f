package print.io.imageloader;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * {@link ImageView} that ImageLoader loads into. It can show a loading view (e.g. a progress bar)
 * until its image is set.
 */
public class MyImageView extends ImageView {

	/**
	 * Null until setLoadingView is called. It is never cleared, so every later image hides the
	 * same view again.
	 */
	private View loadingView;

	public MyImageView(Context context) {
		super(context);
	}

	public MyImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Shows the view until an image is set with setImageDrawable or setImageBitmap, then hides it.
	 * A placeholder set by resource id (as ImageLoader does while loading) keeps it showing.
	 */
	public void setLoadingView(View loadingView) {
		this.loadingView = loadingView;
		// Shown at once, even when an image is already set. Only the next drawable or bitmap hides
		// it.
		loadingView.setVisibility(View.VISIBLE);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		// setImageBitmap also ends here. The ImageView constructor calls this before loadingView
		// can be set.
		if (loadingView != null) {
			loadingView.setVisibility(View.GONE);
		}
	}

}
