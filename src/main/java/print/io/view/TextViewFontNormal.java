/*
 * Normal-font TextView: every constructor chains to the three-argument one, which after normal
 * TextView setup applies the normal font from the asset path PIO supplies, through DisplayHelper.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import print.io.PIO;

import unnamed.DisplayHelper;

/**
 * {@link TextView} implementation that displays its text in normal font
 */
public class TextViewFontNormal extends TextView {

	public TextViewFontNormal(Context context) {
		this(context, null);
	}

	public TextViewFontNormal(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewFontNormal(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DisplayHelper.applyFont(this, PIO.getFontPathInAssetsNormal());
	}

}
