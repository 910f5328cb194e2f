package unnamed;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.view.View;

public class ViewAnimations {

    @SuppressLint("NewApi")
    public static void resetX(View view) {
        if (view==null) {
            return;
        }

        ObjectAnimator set = ObjectAnimator.ofFloat(view, "x", 0);
        set.setDuration(400);
        set.start();

    }

}
