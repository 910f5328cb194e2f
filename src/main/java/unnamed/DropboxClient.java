package unnamed;

/**
 * Access to the signed-in Dropbox account: its token, sent with requests for Dropbox files.
 */
public class DropboxClient extends OAuthToken {

    /**
     * The token may be null when the user is logged out.
     */
    public DropboxClient(String token) {
        super(token);
    }

    public interface ClientCallback {
        void onClientReady(DropboxClient client);
    }
}
