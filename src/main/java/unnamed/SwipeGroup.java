package unnamed;

/**
 * Lets one row of a list swipe at a time: a row may start a swipe only while no other row is
 * swiping, and starting one closes the row swiped before (which may have stayed open).
 * ShoppingCartItemView locks on the group around these calls.
 */
public class SwipeGroup {

    private Swipeable swiping;
    private Swipeable lastSwiped;

    public synchronized boolean canSwipe(Swipeable row) {
        // The row already swiping may go on.
        return swiping == null || swiping == row;
    }

    public synchronized void startSwipe(Swipeable row) {
        // A row restarting its own swipe is not reset.
        if (lastSwiped != null && lastSwiped != row) {
            lastSwiped.resetSwipe();
        }
        lastSwiped = row;
        swiping = row;
    }

    /**
     * The row's swipe ended, open or closed.
     */
    public synchronized void finishSwipe(Swipeable row) {
        // A finish from a row that no longer holds the swipe is ignored, so the current swipe
        // keeps its lock.
        if (swiping == row) {
            swiping = null;
        }
    }

    public interface Swipeable {
        /**
         * Closes the row.
         */
        void resetSwipe();
    }
}
