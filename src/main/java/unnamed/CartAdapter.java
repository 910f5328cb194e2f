package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import print.io.beans.Currency;
import print.io.beans.cart.CartItem;
import print.io.beans.cart.ShoppingCart;
import print.io.view.ShoppingCartItemView;

/**
 * Rows of the shopping cart, one ShoppingCartItemView per item. All rows share one SwipeGroup, so
 * only one row is swiped open at a time.
 */
public class CartAdapter extends BaseAdapter {

    private Activity activity;
    private ShoppingCartItemView.CartItemListener listener;
    private ShoppingCart cart;
    private Currency currency;
    /**
     * One group for all rows, so a row reused at another position stays in the same group.
     */
    private SwipeGroup swipeGroup = new SwipeGroup();

    public CartAdapter(Activity activity, ShoppingCartItemView.CartItemListener listener, ShoppingCart cart, Currency currency) {
        this.activity = activity;
        this.listener = listener;
        this.cart = cart;
        this.currency = currency;
    }

    @Override
    public int getCount() {
        // The cart is read at each call, so after a change to the cart notifyDataSetChanged is
        // enough.
        return cart.getItems().size();
    }

    @Override
    public Object getItem(int position) {
        return cart.getItems().get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when an item is removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows of any other view type are never reused.
        ShoppingCartItemView view = convertView instanceof ShoppingCartItemView
                ? (ShoppingCartItemView) convertView : new ShoppingCartItemView(activity);
        CartItem item = cart.getItems().get(position);
        // A row reused for another item must not stay swiped open. The tag is the item shown.
        if (view.getTag() != item) {
            view.resetSwipe();
            view.setTag(item);
        }
        view.setCartItemListener(listener);
        view.setSwipeGroup(swipeGroup);
        // The currency first: setCartItem formats the price with it.
        view.setCurrency(currency);
        view.setCartItem(item);
        return view;
    }
}
