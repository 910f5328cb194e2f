/*
 * Lists products with their name and featured image, and filters them by a typed prefix matched
 * against product names. getFilter builds one ProductFilter on demand. The Android Filter
 * framework runs its performFiltering off the UI thread; that method snapshots the unfiltered
 * products on first use and matches against the snapshot, and publishResults swaps in the shown
 * list on the UI thread. Rows bind through ProductViewHolder, which reads the current list and the
 * text color fixed at construction.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.Product;
import print.io.imageloader.MyImageView;

public class ProductAdapter extends BaseAdapter implements Filterable {

    private LayoutInflater inflater;
    private ArrayList<Product> products;
    private Context context;
    /**
     * White is the default style, and any other color switches the rows to the alternate look in
     * bind.
     */
    private int textColor = Color.WHITE;
    private int imageWidth;

    private final Object lock = new Object();
    private ArrayList<Product> originalProducts;
    private ProductFilter filter;

    /**
     * Delegates all setup to the two-argument constructor and then overrides the text color.
     */
    public ProductAdapter(Activity activity, ArrayList<Product> products, int textColor) {
        this(activity, products);
        this.textColor = textColor;
    }

    public ProductAdapter(Activity activity, ArrayList<Product> products) {
        context = activity;
        inflater = activity.getLayoutInflater();
        // A null list becomes an empty one, so getCount returns 0.
        if (products==null) {
            products = new ArrayList<Product>();
        }
        this.products = products;
        // Images are requested at the full width DisplayHelper reports, not at a fraction of it.
        imageWidth = DisplayHelper.getScreenWidth(activity);
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Filter getFilter() {
        if (filter==null) {
            filter = new ProductFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProductViewHolder holder;
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.list_item_choose_product, parent, false);
            holder = new ProductViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ProductViewHolder) convertView.getTag();
        }

        holder.bind(position);
        return convertView;
    }

    class ProductViewHolder {

        private TextView nameView;
        private MyImageView imageView;
        private View rootView;

        public ProductViewHolder(View rootView) {
            this.rootView = rootView;
            nameView = (TextView) rootView.findViewById(R.id.textview_product);
            imageView = (MyImageView) rootView.findViewById(R.id.imageview_product);
        }

        public void bind(int position) {
            Product product = products.get(position);
            nameView.setText(product.getName());
            nameView.setTextColor(textColor);
            // For a non-white text color the row gets the bg_selector_white background and the two
            // dummy views are hidden. Nothing restores them, which stays consistent because
            // textColor is only set in the constructors.
            if (textColor!=Color.WHITE) {
                rootView.setBackgroundResource(R.drawable.bg_selector_white);
                rootView.findViewById(R.id.dummy1).setVisibility(View.GONE);
                rootView.findViewById(R.id.dummy2).setVisibility(View.GONE);
            }
            // Each bind requests the featured image again, with placeholder_shopping_cart shown
            // while it loads.
            ImageLoader.loadImage(context, product.getFeaturedImage(), imageView, R.drawable.placeholder_shopping_cart, imageWidth, null);
        }

    }

    class ProductFilter extends Filter {

        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first filter call copies the unfiltered list, and later calls match against the
            // copy, so narrowing products in publishResults never loses entries.
            if (originalProducts == null) {
                synchronized (lock) {
                    originalProducts = new ArrayList<Product>(products);
                }
            }

            // An empty or null prefix yields a fresh copy of every product.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Product> list;
                synchronized (lock) {
                    list = new ArrayList<Product>(originalProducts);
                }
                results.values = list;
                results.count = list.size();
            } else {
                String prefixString = StringUtils.normalize(prefix.toString());

                ArrayList<Product> allProducts;
                synchronized (lock) {
                    allProducts = new ArrayList<Product>(originalProducts);
                }

                final int count = allProducts.size();
                final ArrayList<Product> newValues = new ArrayList<Product>();
                for (int i = 0; i < count; i++) {
                    final Product value = allProducts.get(i);
                    String name = StringUtils.normalize(value.getName());

                    // Match the whole name or any of its words
                    if (name.startsWith(prefixString)) {
                        newValues.add(allProducts.get(i));
                    } else {
                        final String[] words = name.split(" ");
                        for (String word : words) {
                            if (word.startsWith(prefixString)) {
                                newValues.add(allProducts.get(i));
                                break;
                            }
                        }
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }
            return results;
        }

        protected void publishResults(CharSequence prefix, FilterResults results) {
            //noinspection unchecked
            products = (ArrayList<Product>) results.values;
            // Zero matches report the data as invalid rather than changed.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
