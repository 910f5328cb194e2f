package print.io.view;

import android.content.Context;
import android.util.AttributeSet;

import print.io.PIO;

import unnamed.DisplayHelper;

/**
 * {@link TextView} implementation that displays its text in normal font and resizes text to fit in given bounds
 */
public class TextViewFontNormalResize extends AutoResizeTextView {

	public TextViewFontNormalResize(Context context) {
		this(context, null);
	}

	public TextViewFontNormalResize(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The normal font is applied after the parent constructor, so it is set before any text
	 * fitting runs on drawing.
	 */
	public TextViewFontNormalResize(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DisplayHelper.applyFont(this, PIO.getFontPathInAssetsNormal());
	}

}
