/*
 * Feeds an AutoCompleteTextView's drop-down in two steps. The filter runs each typed text through
 * a blocking HTTP request in findPlaces on the filter's worker thread. publishResults then swaps
 * the whole places list in on the UI thread and notifies the view. The places field is the only
 * state the two threads share: the worker builds a fresh list and only the publish step assigns
 * it, so getCount and getView read one list. Choosing a row puts the place's description into the
 * text field.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import print.io.beans.AutocompletePlace;
import print.io.network.RestClient;

/**
 * Street suggestions for the address form: its filter asks Google Places autocomplete (at
 * RestClient.PLACES_URL) for the typed text, limited to the country set with setCountryCode.
 * The row layout's root must be a TextView; it shows the place's description.
 */
public class PlacesAutocompleteAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final int rowLayout;
    /**
     * Null means no country restriction. findPlaces reads it on the worker thread when a request
     * starts, so a change applies to the next typed text, not to a request already running.
     */
    private String countryCode;
    /**
     * Starts empty and is replaced on each published result, not changed in place here; getPlaces
     * hands out this same list.
     */
    private List<AutocompletePlace> places = new ArrayList<AutocompletePlace>();
    private Filter filter;

    public PlacesAutocompleteAdapter(Context context, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.rowLayout = rowLayout;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    /**
     * @return the suggestions shown, in list order
     */
    public List<AutocompletePlace> getPlaces() {
        return places;
    }

    @Override
    public int getCount() {
        return places.size();
    }

    @Override
    public Object getItem(int position) {
        return places.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever a new result is published.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; only its text is set again.
        TextView row = (TextView) (convertView != null ? convertView : inflater.inflate(rowLayout, parent, false));
        row.setText(places.get(position).description);
        return row;
    }

    @Override
    public Filter getFilter() {
        // Created on first use and kept, so every caller shares one Filter and its worker.
        if (filter == null) {
            filter = new Filter() {

                // Runs on the filter's worker thread
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Null or empty text skips the network and gives an empty list, which clears
                    // the drop-down.
                    List<AutocompletePlace> found = constraint != null && constraint.length() > 0
                            ? findPlaces(constraint.toString()) : new ArrayList<AutocompletePlace>();
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Assigned even when empty, so old suggestions never outlive a new answer.
                    places = (List<AutocompletePlace>) results.values;
                    if (results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // This text replaces the typed text when a row is chosen.
                    return ((AutocompletePlace) resultValue).description;
                }
            };
        }
        return filter;
    }

    /**
     * @return the predictions for the input, none when Places can't be reached or answers an error
     */
    private List<AutocompletePlace> findPlaces(String input) {
        List<AutocompletePlace> found = new ArrayList<AutocompletePlace>();
        HttpURLConnection connection = null;
        try {
            // Only the input is URL-encoded, e.g. "a b" becomes "a+b". Locale.US lowercasing turns
            // "US" into "country:us" whatever the device's language.
            String url = RestClient.PLACES_URL + "/autocomplete/json?input=" + URLEncoder.encode(input, "UTF-8");
            if (countryCode != null) {
                url += "&components=country:" + countryCode.toLowerCase(Locale.US);
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            // An HTTP error status makes this throw IOException, so the method returns no places.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // The whole body is collected before parsing, since JSONObject needs the complete
            // text.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            // A body without "predictions" gives null, and the loop then adds nothing.
            JSONArray predictions = new JSONObject(body.toString("UTF-8")).optJSONArray("predictions");
            for (int i = 0; predictions != null && i < predictions.length(); i++) {
                // Kept in the service's order. If one entry fails to parse, the entries added
                // before it are still returned.
                found.add(new AutocompletePlace(predictions.getJSONObject(i)));
            }
        } catch (IOException e) {
            // Failures are only logged; the user just sees no suggestions.
            ConnectionErrorHandler.logError("PlacesAutocompleteAdapter", "Places autocomplete failed: " + e);
        } catch (JSONException e) {
            ConnectionErrorHandler.logError("PlacesAutocompleteAdapter", "Places autocomplete answer: " + e);
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return found;
    }
}
