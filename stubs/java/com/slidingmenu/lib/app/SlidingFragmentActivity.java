/*
 * Stands in for com.slidingmenu.lib.app.SlidingFragmentActivity of the SlidingMenu library, which
 * Maven does not serve under this package. Only the members the SDK calls: a support
 * FragmentActivity whose window holds a SlidingMenu, with the activity's content view above and the
 * menu behind it, so findViewById finds views of both.
 */
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

    private SlidingMenu slidingMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slidingMenu = new SlidingMenu(this);
        super.setContentView(slidingMenu);
    }

    /**
     * Sets the menu shown behind the content.
     */
    public void setBehindContentView(int layoutResID) {
        slidingMenu.setMenu(LayoutInflater.from(this).inflate(layoutResID, slidingMenu, false));
    }

    public SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    /**
     * Opens the menu when closed, closes it when open (nothing when sliding is disabled).
     */
    public void toggle() {
        slidingMenu.toggle();
    }

    /**
     * Whether the action bar slides with the content. Kept for callers; this window has no action
     * bar of its own to move.
     */
    public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
    }

    // The content goes above the menu instead of replacing it

    @Override
    public void setContentView(int layoutResID) {
        setContentView(LayoutInflater.from(this).inflate(layoutResID, slidingMenu, false));
    }

    @Override
    public void setContentView(View view) {
        slidingMenu.setContent(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        slidingMenu.setContent(view);
    }
}
