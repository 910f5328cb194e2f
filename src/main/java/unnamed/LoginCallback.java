package unnamed;

/**
 * Result of a photo-source sign-in, reported on the UI thread.
 */
public interface LoginCallback {

    /**
     * @param success true when signed in
     * @param error   message to show the user when not signed in, else null
     */
    void onLoginResult(boolean success, String error);
}
