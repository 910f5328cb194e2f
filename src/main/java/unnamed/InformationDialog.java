/*
 * Shows a dialog with an optional title, a message and an OK button, and tells an optional
 * Callback when it closes. setMessage and setTitle store their text and push it into the views
 * only once onCreateView has built them. onCreateView replays the stored values, so the setters
 * may be called before or after the view exists. Both pressing OK and cancelling trigger
 * onDismissed.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import print.io.R;

public class InformationDialog extends BaseDialogFragment implements OnClickListener {

    private String message;
    private String title;
    private TextView messageView;
    private TextView titleView;
    private Callback callback;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.button_ok) {
            onClickOk();
        }
    }

    private void onClickOk() {
        dismiss();
        // The dialog is dismissed before the callback runs.
        if (callback!=null) {
            callback.onDismissed();
        }
    }

    public void setMessage(String message) {
        this.message = message;
        if (messageView!=null) {
            messageView.setText(message);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView!=null) {
            // A null title hides the title view with GONE, so it takes no space.
            if (title!=null) {
                titleView.setVisibility(View.VISIBLE);
                titleView.setText(title);
            } else {
                titleView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // super.onCancel runs first and the callback after it, matching the order on the OK path.
        super.onCancel(dialog);
        if (callback!=null) {
            callback.onDismissed();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_information, container);
        rootView.findViewById(R.id.button_ok).setOnClickListener(this);
        messageView = (TextView) rootView.findViewById(R.id.dialog_information_message);
        titleView = (TextView) rootView.findViewById(R.id.dialog_information_title);
        setMessage(message);
        setTitle(title);
        return rootView;
    }

    public interface Callback {
        void onDismissed();
    }

}
