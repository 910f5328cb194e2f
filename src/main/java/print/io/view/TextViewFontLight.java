/*
 * Light-font TextView: every constructor chains to the three-argument one, which after normal
 * TextView setup applies the light font from the asset path PIO supplies, through DisplayHelper.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import print.io.PIO;

import unnamed.DisplayHelper;

/**
 * {@link TextView} implementation that displays its text in light font
 */
public class TextViewFontLight extends TextView {

	public TextViewFontLight(Context context) {
		this(context, null);
	}

	public TextViewFontLight(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewFontLight(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DisplayHelper.applyFont(this, PIO.getFontPathInAssetsLight());
	}

}
