package unnamed;

/**
 * An OAuth access token, sent with requests for a photo source's files.
 */
public class OAuthToken {

    /**
     * Fixed at construction; a changed token needs a new instance.
     */
    private final String token;

    public OAuthToken(String token) {
        this.token = token;
    }

    /**
     * @return the token, or null when the user is logged out
     */
    public String getToken() {
        return token;
    }

    public interface Callback {
        void onTokenReady(OAuthToken token);
    }
}
