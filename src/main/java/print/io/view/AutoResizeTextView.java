package print.io.view;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * {@link TextView} that shrinks its text size until the text fits its bounds. The size set from
 * XML or with setTextSize is the largest it uses.
 */
public class AutoResizeTextView extends TextView {

	// The text is never made smaller than this, in scaled pixels.
	private static final float MIN_TEXT_SIZE_SP = 8;

	/**
	 * Largest size in pixels. Only setTextSize changes it; resizeText changes only the size shown.
	 */
	private float maxTextSize;
	/**
	 * Set by any change of text, size or bounds, so the next layout fits the text again.
	 */
	private boolean needsResize;

	public AutoResizeTextView(Context context) {
		super(context);
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		maxTextSize = getTextSize();
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		maxTextSize = getTextSize();
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
		// getTextSize is in pixels whatever unit was given. For example, 14 sp is 28 px at density
		// 2 with the default font scale.
		maxTextSize = getTextSize();
		needsResize = true;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		needsResize = true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		needsResize = true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || needsResize) {
			// Room for the text inside the compound paddings. For example, a 200 px wide view with
			// 16 px on each side leaves 168.
			int width = right - left - getCompoundPaddingLeft() - getCompoundPaddingRight();
			int height = bottom - top - getCompoundPaddingTop() - getCompoundPaddingBottom();
			resizeText(width, height);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	/**
	 * Steps down one pixel at a time from the largest size until the wrapped text is no taller
	 * than the view. A single-line view is one line tall, so text that would wrap also shrinks.
	 */
	private void resizeText(int width, int height) {
		CharSequence text = getText();
		// Nothing to fit, or no room yet: the size is kept and needsResize stays set, so a later
		// layout tries again.
		if (text == null || text.length() == 0 || width <= 0 || height <= 0) {
			return;
		}
		// 8 sp in pixels, for example 16 px at density 2 with the default font scale.
		float minTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, MIN_TEXT_SIZE_SP, getResources().getDisplayMetrics());
		// A copy, so measuring at trial sizes leaves the view's own paint as it was.
		TextPaint paint = new TextPaint(getPaint());
		float size = maxTextSize;
		// From 40 px with a 16 px floor, at most 24 smaller sizes are measured.
		while (size > minTextSize && measureHeight(text, paint, size, width) > height) {
			size -= 1;
		}
		needsResize = false;
		// super, so the largest size stays as it was set.
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(size, minTextSize));
	}

	@SuppressWarnings("deprecation")
	private int measureHeight(CharSequence text, TextPaint paint, float size, int width) {
		paint.setTextSize(size);
		// The text wraps at the given width with no extra line spacing, and the height includes
		// font padding.
		return new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true).getHeight();
	}

}
