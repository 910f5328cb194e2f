/*
 * Animates a non-null view's x property back to 0 over 400 milliseconds with an ObjectAnimator,
 * and ignores a null view.
 */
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

        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "x", 0);
        animator.setDuration(400);
        animator.start();

    }

}
