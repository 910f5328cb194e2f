/*
 * Bold-font TextView: every constructor chains to the three-argument one, which after normal
 * TextView setup applies the bold font from the asset path PIO supplies, through DisplayHelper.
 */
package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import print.io.PIO;

import unnamed.DisplayHelper;

/**
 * {@link TextView} implementation that displays its text in bold font
 */
public class TextViewFontBold extends TextView {

	public TextViewFontBold(Context context) {
		this(context, null);
	}

	public TextViewFontBold(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TextViewFontBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DisplayHelper.applyFont(this, PIO.getFontPathInAssetsBold());
	}

}
