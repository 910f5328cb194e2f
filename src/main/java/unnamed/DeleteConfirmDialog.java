package unnamed;

/**
 * Asks whether to delete something: a ConfirmDialog whose answer goes to a ConfirmListener.
 */
public class DeleteConfirmDialog extends ConfirmDialog {

    /**
     * A null listener is only noticed when the answer arrives, as a NullPointerException.
     */
    public void setListener(final ConfirmListener listener) {
        setListener(new OnConfirmListener() {
            @Override
            public void onConfirm(boolean confirmed) {
                listener.onConfirmResult(confirmed);
            }
        });
    }

    public interface ConfirmListener {
        void onConfirmResult(boolean confirmed);
    }
}
