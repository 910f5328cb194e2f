package print.io.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import java.util.List;

import print.io.PIO;

import unnamed.DisplayHelper;

/**
 * {@link AutoCompleteTextView} that displays its text in normal font
 */
public class AutoCompleteTextViewFont extends AutoCompleteTextView {

	// Each constructor calls its own super, so the default auto-complete style (editable,
	// focusable) is kept.
	public AutoCompleteTextViewFont(Context context) {
		super(context);
		// The font is applied after super, in every constructor, because the inflater may call any
		// of them.
		DisplayHelper.applyFont(this, PIO.getFontPathInAssetsNormal());
	}

	public AutoCompleteTextViewFont(Context context, AttributeSet attrs) {
		super(context, attrs);
		DisplayHelper.applyFont(this, PIO.getFontPathInAssetsNormal());
	}

	public AutoCompleteTextViewFont(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		DisplayHelper.applyFont(this, PIO.getFontPathInAssetsNormal());
	}

	/**
	 * Suggests the given items; an empty list suggests nothing.
	 */
	public void setAutoCompleteItems(List<String> items) {
		// A new adapter is made on each call, so the given list replaces the previous suggestions.
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_dropdown_item_1line, items));
	}

}
