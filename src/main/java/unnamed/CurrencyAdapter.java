/*
 * Lists currencies, each with its name and a symbol taken from its format string, and filters them
 * by a typed prefix. getFilter hands out one CurrencyFilter, built on first request. The Android
 * Filter framework runs its performFiltering on a worker thread; that method snapshots the
 * unfiltered list on first use and matches against the snapshot. publishResults runs on the UI
 * thread, swaps in the shown list and notifies the view. getCount, getItem and the view holder all
 * read the current shown list, so they follow each filter result.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;

import print.io.R;
import print.io.beans.Currency;

public class CurrencyAdapter extends BaseAdapter implements Filterable{

    private LayoutInflater inflater;
    private ArrayList<Currency> currencies;

    /**
     * Guards originalCurrencies while it is created and copied.
     */
    private final Object lock = new Object();
    private ArrayList<Currency> originalCurrencies;
    private CurrencyFilter filter;

    public CurrencyAdapter(Activity context, ArrayList<Currency> currencies) {
        inflater = context.getLayoutInflater();
        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        if (currencies==null) {
            currencies = new ArrayList<Currency>();
        }
        this.currencies = currencies;
    }

    @Override
    public int getCount() {
        return currencies.size();
    }

    @Override
    public Filter getFilter() {
        if (filter==null) {
            filter = new CurrencyFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return currencies.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CurrencyViewHolder holder;
        if (convertView==null) {
            convertView = inflater.inflate(R.layout.list_item_choose_currency, parent, false);
            holder = new CurrencyViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (CurrencyViewHolder) convertView.getTag();
        }

        holder.bind(position);
        return convertView;
    }

    class CurrencyViewHolder {

        private TextView nameView;
        private TextView symbolView;

        public CurrencyViewHolder(View rootView) {
            nameView = (TextView) rootView.findViewById(R.id.textview_currency);
            symbolView = (TextView) rootView.findViewById(R.id.textview_symbol);
        }

        public void bind(int position) {
            Currency currency = currencies.get(position);
            nameView.setText(currency.getName());
            final String format = currency.getFormat();
            // Every literal "{1}" in the format becomes a space, so a format of "{1} kr" shows as
            // " kr".
            symbolView.setText(format.replaceAll("\\{1\\}", " "));
        }

    }

    class CurrencyFilter extends Filter {

        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The first filter call copies the list as it stands, and later calls match against
            // this copy, so the full set stays available after publishResults has narrowed
            // currencies.
            if (originalCurrencies == null) {
                synchronized (lock) {
                    originalCurrencies = new ArrayList<Currency>(currencies);
                }
            }

            // An empty or null prefix restores a fresh copy of the whole unfiltered list.
            if (prefix == null || prefix.length() == 0) {
                ArrayList<Currency> list;
                synchronized (lock) {
                    list = new ArrayList<Currency>(originalCurrencies);
                }
                results.values = list;
                results.count = list.size();
            } else {
                final ArrayList<Currency> newValues = new ArrayList<Currency>();

                String prefixString = StringUtils.normalize(prefix.toString());

                ArrayList<Currency> allCurrencies;
                synchronized (lock) {
                    allCurrencies = new ArrayList<Currency>(originalCurrencies);
                }

                final int count = allCurrencies.size();
                for (int i = 0; i < count; i++) {
                    final Currency currency = allCurrencies.get(i);

                    // Match the code, the whole name or any word of the name
                    String code = StringUtils.normalize(currency.getCode());
                    // The tests run in order: code, then the whole name, then each space-separated
                    // word, so a currency is added at most once. For a normalized name "swiss
                    // franc" and the prefix "fr", only the word "franc" matches, and the loop
                    // breaks after adding it.
                    if (code.startsWith(prefixString)) {
                        newValues.add(currency);
                    } else {
                        String name = StringUtils.normalize(currency.getName());
                        if (name.startsWith(prefixString)) {
                            newValues.add(currency);
                        } else {
                            final String[] words = name.split(" ");
                            for (String word : words) {
                                if (word.startsWith(prefixString)) {
                                    newValues.add(currency);
                                    break;
                                }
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
            currencies = (ArrayList<Currency>) results.values;
            // A non-empty result redraws the list, while zero matches report the adapter as
            // invalid instead.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
