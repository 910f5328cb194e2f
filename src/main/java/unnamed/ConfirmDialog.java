/*
 * Shows a message with yes and no buttons and passes the answer to a listener. A button press
 * first dismisses the dialog, then reports whether yes was pressed. Cancelling reports false
 * through the same path.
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

/**
 * A message with yes and no buttons. Closing it with back counts as no.
 */
public class ConfirmDialog extends BaseDialogFragment implements OnClickListener {

    /**
     * Kept so that a message set before the view exists can be applied once onCreateView runs.
     */
    private String message;
    private TextView messageView;
    private OnConfirmListener listener;

    /**
     * May be set before the view exists; onCreateView applies it.
     */
    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_confirm, container, false);
        messageView = (TextView) rootView.findViewById(R.id.dialog_confirm_message);
        rootView.findViewById(R.id.button_dialog_confirm_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_dialog_confirm_no).setOnClickListener(this);
        // Applies the stored message now that messageView exists.
        setMessage(message);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        // Any click other than yes reports false.
        report(v.getId() == R.id.button_dialog_confirm_yes);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        report(false);
    }

    /**
     * With no listener set, the answer is simply dropped.
     */
    private void report(boolean confirmed) {
        if (listener != null) {
            listener.onConfirm(confirmed);
        }
    }

    public interface OnConfirmListener {
        void onConfirm(boolean confirmed);
    }
}
