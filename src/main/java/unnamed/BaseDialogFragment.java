package unnamed;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dialog fragment without a title bar; subclasses supply the whole content in onCreateView.
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, before the dialog exists; theme 0 keeps the default theme.
        setStyle(STYLE_NO_TITLE, 0);
    }
}
