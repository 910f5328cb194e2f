package print.io.imageloader;

import android.content.Context;
import android.util.AttributeSet;

import print.io.beans.productvariants.ProductBuildInfo;

/**
 * {@link MyImageView} for one page area of a photo-book product; it keeps the build info of the
 * area it shows.
 */
public class MyImageViewBookProduct extends MyImageView {

	/**
	 * Only stored; setting it changes nothing on screen by itself. It may be null.
	 */
	private ProductBuildInfo buildInfo;

	/**
	 * Only the inflation constructor exists, so code creating this view must pass an AttributeSet.
	 */
	public MyImageViewBookProduct(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBuildInfo(ProductBuildInfo buildInfo) {
		this.buildInfo = buildInfo;
	}

}
