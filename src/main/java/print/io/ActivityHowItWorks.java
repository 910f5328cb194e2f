/*
 * Side-menu screen that shows the how-it-works layout with its title and a back button, sliding
 * back out to the right when left.
 */
package print.io;

import android.os.Bundle;
import android.widget.TextView;

/**
 * How-it-works screen from the side menu: the ordering steps in short.
 */
public class ActivityHowItWorks extends ActivitySideMenu {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while the base class's
		// onCreate runs.
		sideMenuAllowed = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_how_it_works);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		((TextView) findViewById(R.id.textview_title)).setText(R.string.screen_how_it_works_title);
	}
}
