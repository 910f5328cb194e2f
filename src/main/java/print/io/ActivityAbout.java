/*
 * Shows the partner's name when one is set and otherwise hides its view, with the side menu
 * enabled and a slide-out on back.
 */
package print.io;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import unnamed.StringUtils;

/**
 * About screen from the side menu: the partner's name and a short text.
 */
public class ActivityAbout extends ActivitySideMenu {

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sideMenuAllowed = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		((TextView) findViewById(R.id.textview_title)).setText(R.string.screen_about_title);

		TextView partnerView = (TextView) findViewById(R.id.textview_about_partner);
		if (StringUtils.isNotEmpty(PIO.getPartnerName())) {
			partnerView.setText(PIO.getPartnerName());
		} else {
			// GONE, unlike INVISIBLE, also frees the space the empty line would take.
			partnerView.setVisibility(View.GONE);
		}
	}
}
