package unnamed;

/**
 * Callbacks of the Photobucket sign-in.
 */
public final class PhotobucketCallbacks {

    /**
     * Holds only nested callback types, so it is never instantiated.
     */
    private PhotobucketCallbacks() {
    }

    /**
     * Result of the sign-in. May be called off the UI thread.
     */
    public interface LoginListener {

        /**
         * @param success true when signed in
         * @param error   message to show the user when not signed in, else null
         */
        void onLoginResult(boolean success, String error);
    }
}
