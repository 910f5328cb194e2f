/*
 * Shows countries as rows with a name and a flag image, and narrows the rows as the user types.
 * getView reuses row views through a holder kept in each view's tag, and the holder's bind reads
 * from the current countries list. The filter compares normalized text on Android's worker thread.
 * publishResults then swaps countries for the matches, so getCount, getItem and bind see only the
 * filtered rows until the next filter call.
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
import print.io.beans.Country;
import print.io.imageloader.MyImageView;

/**
 * List adapter for countries with their flags, filtered by prefix against the code, the name or
 * any word of the name. It works like CurrencyAdapter: filtering uses a snapshot taken on the first
 * filter call.
 */
public class CountryListAdapter extends BaseAdapter implements Filterable {

    private Activity activity;
    private LayoutInflater inflater;
    private ArrayList<Country> countries;
    private int flagSize;

    private final Object lock = new Object();
    private ArrayList<Country> allCountries;
    private CountryFilter filter;

    public CountryListAdapter(Activity activity, ArrayList<Country> countries) {
        this.activity = activity;
        inflater = activity.getLayoutInflater();
        // A null list (countries not loaded) shows an empty list.
        if (countries == null) {
            countries = new ArrayList<Country>();
        }
        this.countries = countries;
        // Flag decode size: 40 dp in pixels, so a density of 2.0 gives 80.
        flagSize = DisplayHelper.dpToPx(activity, 40);
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new CountryFilter();
        }
        return filter;
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder holder;
        if (convertView == null) {
            // Passing the parent supplies layout params without attaching the row; the list view
            // attaches it.
            convertView = inflater.inflate(R.layout.list_item_choose_country, parent, false);
            holder = new CountryViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // A reused row keeps the holder made when it was inflated, so findViewById runs once
            // per row view.
            holder = (CountryViewHolder) convertView.getTag();
        }

        holder.bind(position);
        return convertView;
    }

    class CountryViewHolder {

        private TextView nameView;
        private MyImageView flagView;

        public CountryViewHolder(View rootView) {
            nameView = (TextView) rootView.findViewById(R.id.textview_country_name);
            flagView = (MyImageView) rootView.findViewById(R.id.imageview_country_flag);
        }

        public void bind(int position) {
            Country country = countries.get(position);
            nameView.setText(country.getName());
            // The placeholder flag shows until the decoded image arrives; the loader's tag check
            // keeps a recycled row from getting the flag it was loading for its previous country.
            ImageLoader.loadImage(activity, country.getFlagUrl(), flagView, R.drawable.placeholder_flag, flagSize, null);
        }
    }

    class CountryFilter extends Filter {

        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            // The full list is read from countries before any published result has replaced it, so
            // every later filter starts from all countries again.
            if (allCountries == null) {
                synchronized (lock) {
                    allCountries = new ArrayList<Country>(countries);
                }
            }

            ArrayList<Country> snapshot;
            synchronized (lock) {
                // Copied under the lock so the loop runs on a list of its own.
                snapshot = new ArrayList<Country>(allCountries);
            }

            // An empty or null prefix restores the full list.
            if (prefix == null || prefix.length() == 0) {
                results.values = snapshot;
                results.count = snapshot.size();
                return results;
            }

            // Prefix and fields go through the same normalize, so they compare in the same form.
            String prefixString = StringUtils.normalize(prefix.toString());
            ArrayList<Country> newValues = new ArrayList<Country>();
            for (Country country : snapshot) {
                if (StringUtils.normalize(country.getCode()).startsWith(prefixString)) {
                    newValues.add(country);
                    continue;
                }
                String name = StringUtils.normalize(country.getName());
                if (name.startsWith(prefixString)) {
                    newValues.add(country);
                    continue;
                }
                // "sta" finds "United States" through its second word.
                for (String word : name.split(" ")) {
                    if (word.startsWith(prefixString)) {
                        newValues.add(country);
                        break;
                    }
                }
            }

            results.values = newValues;
            results.count = newValues.size();
            return results;
        }

        protected void publishResults(CharSequence prefix, FilterResults results) {
            //noinspection unchecked
            countries = (ArrayList<Country>) results.values;
            // Zero matches invalidates the data set rather than reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }
    }

}
