package unnamed;

/**
 * Facebook sign-in state shared by the side menu screens.
 */
public class FacebookState {

    // How many times read permissions were asked again after sign-in; the side menu stops at one.
    public static int permissionRequests;
    /**
     * Static, so shared by every screen and kept until the process ends.
     */
    public static boolean pendingPublishReauthorization;
}
