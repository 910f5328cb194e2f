package unnamed;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Window helpers for activities.
 */
public class StatusBarHelper {

    /**
     * Makes the activity's window full screen, which hides the status bar.
     */
    public static void hideStatusBar(Activity activity) {
        // The mask limits the change to the full-screen flag; other window flags stay as they are.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
