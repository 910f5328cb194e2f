package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the items by their toString(). A tap reports the item and leaves closing the dialog to the
 * listener; closing it with back reports that nothing was chosen.
 */
public class ChooseItemDialog<T> extends BaseDialogFragment implements AdapterView.OnItemClickListener {

    /**
     * Empty until setItems, so the list shows no rows.
     */
    private List<T> items = new ArrayList<T>();
    private OnItemChosenListener<T> listener;

    /**
     * The dialog keeps a copy, so the caller may change its list once an item is chosen.
     */
    public void setItems(List<T> items) {
        this.items = new ArrayList<T>(items);
    }

    public void setListener(OnItemChosenListener<T> listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        // The adapter keeps the list as it is now; setItems after this leaves the rows shown
        // unchanged.
        listView.setAdapter(new ArrayAdapter<T>(getActivity(), android.R.layout.simple_list_item_1, items));
        listView.setOnItemClickListener(this);
        return listView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The position indexes the same copy the adapter shows.
            listener.onItemChosen(items.get(position));
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Runs on back or an outside tap only, never when the listener calls dismiss().
        if (listener != null) {
            listener.onNothingChosen();
        }
    }

    public interface OnItemChosenListener<T> {
        void onNothingChosen();

        void onItemChosen(T item);
    }
}
