package unnamed;

public interface RetryListener {

    /**
     * The user asked to try the failed request again.
     */
    void onRetry();

    /**
     * The user cancelled instead, with the cancel button or back.
     */
    void onCancel();
}
