package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import print.io.R;

/**
 * Quantities for the cart's quantity spinner: the item at position n is the string of n, from "0"
 * to MAX_QUANTITY. Choosing 0 deletes the cart item, so its drop-down row says so.
 */
public class QuantityAdapter extends ArrayAdapter<String> {

    public static final int MAX_QUANTITY = 99;

    public QuantityAdapter(Context context) {
        super(context, android.R.layout.simple_spinner_item);
        // Position equals quantity: 0 through 99 gives 100 items.
        for (int quantity = 0; quantity <= MAX_QUANTITY; quantity++) {
            add(Integer.toString(quantity));
        }
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getDropDownView(position, convertView, parent);
        if (position == 0) {
            // Only the drop-down row is relabelled; the closed spinner still shows "0".
            view.setText(R.string.quantity_remove);
        }
        return view;
    }
}
