/*
 * Stands in for com.slidingmenu.lib.SlidingMenu of the SlidingMenu library, which Maven does not
 * serve under this package. Only the members the SDK calls: the menu ("behind" view) lies under the
 * content ("above" view); when open, the content is shifted aside so that the menu shows, leaving a
 * strip of the content (the behind offset) visible.
 */
package com.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    /** The menu slides in from the left (default). */
    public static final int LEFT = 0;
    /** The menu slides in from the right. */
    public static final int RIGHT = 1;

    /** A swipe from the edge of the screen slides the menu (default). */
    public static final int TOUCHMODE_MARGIN = 0;
    /** Touches never slide the menu. */
    public static final int TOUCHMODE_NONE = 2;

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind;
    private final FrameLayout above;
    private final int touchSlop;
    private final int touchMargin;

    private int mode = LEFT;
    private int behindOffset;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int touchModeBehind = TOUCHMODE_MARGIN;
    private boolean slidingEnabled = true;
    private boolean open;
    private OnClosedListener onClosedListener;

    // The touch gesture being followed, if it may slide the menu
    private boolean tracking;
    private float downX;

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        // The content is added last, so it is drawn over the menu and gets touches first
        addView(behind);
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        touchMargin = (int) (48 * context.getResources().getDisplayMetrics().density);
        updateBehindLayout();
        applyState();
    }

    /** Sets the view shown above the menu. */
    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view);
    }

    /** Sets the menu view. */
    public void setMenu(View view) {
        behind.removeAllViews();
        behind.addView(view);
    }

    /**
     * @param offset width in pixels of the content strip that stays visible while the menu is open
     */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        updateBehindLayout();
        requestLayout();
    }

    /**
     * @param mode {@link #LEFT} or {@link #RIGHT}: the side the menu slides in from
     */
    public void setMode(int mode) {
        this.mode = mode;
        updateBehindLayout();
        requestLayout();
        applyState();
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public void setTouchModeBehind(int touchMode) {
        touchModeBehind = touchMode;
    }

    /**
     * A menu with sliding disabled stays closed: toggle() and touches do nothing.
     */
    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
        if (!enabled && open) {
            setOpen(false);
        }
    }

    public void setOnClosedListener(OnClosedListener listener) {
        onClosedListener = listener;
    }

    public boolean isMenuShowing() {
        return open;
    }

    /**
     * Opens the menu when closed, closes it when open.
     */
    public void toggle() {
        if (slidingEnabled) {
            setOpen(!open);
        }
    }

    private void setOpen(boolean open) {
        if (this.open == open) {
            return;
        }
        this.open = open;
        applyState();
        if (!open && onClosedListener != null) {
            onClosedListener.onClosed();
        }
    }

    private void updateBehindLayout() {
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                (mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP);
        // The menu is as wide as the screen less the strip of content left visible
        if (mode == RIGHT) {
            lp.leftMargin = behindOffset;
        } else {
            lp.rightMargin = behindOffset;
        }
        behind.setLayoutParams(lp);
    }

    private void applyState() {
        int shift = open ? Math.max(0, getWidth() - behindOffset) : 0;
        above.setTranslationX(mode == RIGHT ? -shift : shift);
        // An invisible menu is not drawn and gets no touches, but its views can still be found
        behind.setVisibility(open ? VISIBLE : INVISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The shift depends on the width, known only now
        applyState();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return followTouch(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        followTouch(ev);
        return tracking;
    }

    /**
     * A swipe towards the other state slides the menu: from the screen edge while closed, anywhere
     * while open. While open, a tap on the visible strip of content closes the menu.
     *
     * @return true when this view takes over the gesture from the content
     */
    private boolean followTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                if (open) {
                    tracking = slidingEnabled && touchModeBehind != TOUCHMODE_NONE;
                    return tracking && isOnContent(downX);
                }
                tracking = slidingEnabled && touchModeAbove != TOUCHMODE_NONE && isOnEdge(downX);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                boolean towardsOpen = mode == RIGHT ? dx < 0 : dx > 0;
                if (tracking && Math.abs(dx) > touchSlop && towardsOpen != open) {
                    tracking = false;
                    toggle();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
                if (tracking && open && isOnContent(ev.getX()) && Math.abs(ev.getX() - downX) <= touchSlop) {
                    toggle();
                }
                tracking = false;
                return false;
            case MotionEvent.ACTION_CANCEL:
                tracking = false;
                return false;
            default:
                return false;
        }
    }

    private boolean isOnEdge(float x) {
        return mode == RIGHT ? x >= getWidth() - touchMargin : x <= touchMargin;
    }

    private boolean isOnContent(float x) {
        return mode == RIGHT ? x <= behindOffset : x >= getWidth() - behindOffset;
    }
}
