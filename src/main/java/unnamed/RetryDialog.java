/*
 * Routes the user's answer to the single RetryListener given at construction: the retry button
 * calls onRetry, while the cancel button and back both call onCancel.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import print.io.R;

/**
 * Says the server could not be reached and offers to try again.
 */
public class RetryDialog extends BaseDialogFragment implements OnClickListener {

    private RetryListener listener;

    public RetryDialog(RetryListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_retry, container, false);
        rootView.findViewById(R.id.button_dialog_retry).setOnClickListener(this);
        rootView.findViewById(R.id.button_dialog_retry_cancel).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // The dialog is closed before the listener runs, whatever the listener then does.
        dismiss();
        // Any view other than the retry button counts as cancel.
        if (v.getId() == R.id.button_dialog_retry) {
            listener.onRetry();
        } else {
            listener.onCancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back cancels without a click, so the listener hears it here too.
        super.onCancel(dialog);
        listener.onCancel();
    }
}
