package unnamed;

import android.view.MotionEvent;
import android.view.View;

import print.io.ActivityChooseShippingAddress;

/**
 * Swipes an address row of ActivityChooseShippingAddress open to its edit and delete buttons, with
 * the gesture rules of the cart rows: a touch that stays within 10 raw pixels of where it went down
 * is a tap (a click on the row); a horizontal drag moves the row and, on release, the activity
 * settles it open or closed. The row's tag is its index among the shown rows.
 */
public class SwipeTouchListener implements View.OnTouchListener {

    private static final int TAP_SLOP = 10;

    private final ActivityChooseShippingAddress activity;
    private float downRawX, downRawY, lastRawX;
    private boolean tapPending;
    private boolean swiping;

    public SwipeTouchListener(ActivityChooseShippingAddress activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The tag is read on every event, so it follows the row's current index.
        int position = (Integer) v.getTag();
        float rawX = event.getRawX();
        float rawY = event.getRawY();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            downRawX = rawX;
            downRawY = rawY;
            tapPending = true;
            swiping = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Once the finger leaves the 10-pixel square, the gesture can no longer be a tap, even
            // if it comes back.
            tapPending &= Math.abs(rawX - downRawX) <= TAP_SLOP && Math.abs(rawY - downRawY) <= TAP_SLOP;
            // A drag that leaves the tap area mostly sideways is a swipe; the scroll view may not
            // take it over from then on. A mostly vertical one is left to the scroll view.
            if (!swiping && !tapPending && Math.abs(rawX - downRawX) > Math.abs(rawY - downRawY)) {
                swiping = true;
                // Starts from the down point, so the first move applies the whole drag so far,
                // e.g. down at 300 and now at 280 moves the row 20.
                lastRawX = downRawX;
                activity.setScrollInterceptDisallowed(true);
            }
            if (swiping) {
                // Positive when the finger moves left, which opens the row.
                activity.moveSwipeLayout(lastRawX - rawX, position);
                lastRawX = rawX;
            }
            break;
        case MotionEvent.ACTION_UP:
            // Release settles the row and gives scrolling back to the scroll view.
            if (swiping) {
                activity.settleSwipeLayout(position);
                activity.setScrollInterceptDisallowed(false);
            } else if (tapPending) {
                // Every event is consumed here, so the click has to be fired explicitly.
                v.performClick();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
            // A cancelled gesture settles the row too, but never clicks.
            if (swiping) {
                activity.settleSwipeLayout(position);
                activity.setScrollInterceptDisallowed(false);
            }
            break;
        }
        // Consuming every event keeps the whole gesture with this row.
        return true;
    }
}
