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
 * Asks whether to delete something, with yes and no buttons like ConfirmDialog. Closing it with
 * back counts as no. (Not a ConfirmDialog subclass: two setListener overloads would make lambda
 * listeners ambiguous.)
 */
public class DeleteConfirmDialog extends BaseDialogFragment implements OnClickListener {

    private String message;
    private TextView messageView;
    private ConfirmListener listener;

    /**
     * May be set before the view exists; onCreateView applies it.
     */
    public void setMessage(String message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setListener(ConfirmListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_confirm, container, false);
        messageView = (TextView) rootView.findViewById(R.id.dialog_confirm_message);
        rootView.findViewById(R.id.button_dialog_confirm_yes).setOnClickListener(this);
        rootView.findViewById(R.id.button_dialog_confirm_no).setOnClickListener(this);
        setMessage(message);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        report(v.getId() == R.id.button_dialog_confirm_yes);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        report(false);
    }

    private void report(boolean confirmed) {
        if (listener != null) {
            listener.onConfirmResult(confirmed);
        }
    }

    public interface ConfirmListener {
        void onConfirmResult(boolean confirmed);
    }
}
