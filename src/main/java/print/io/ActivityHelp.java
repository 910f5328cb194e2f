package print.io;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import unnamed.StringUtils;

/**
 * Help screen from the side menu: the page at PIO.getHelpUrl().
 */
public class ActivityHelp extends ActivitySideMenu {

	@Override
	public void onBackPressed() {
		WebView webView = (WebView) findViewById(R.id.webview_help);
		// Back walks the help pages first
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
			// The reverse of the slide used when screens open going forward.
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, as the other side menu screens do.
		sideMenuAllowed = true;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);

		findViewById(R.id.layout_back_button).setOnClickListener(this);
		((TextView) findViewById(R.id.textview_title)).setText(R.string.screen_help_title);

		WebView webView = (WebView) findViewById(R.id.webview_help);
		// Without a help URL the web view is hidden and a notice is shown instead.
		if (StringUtils.isNotEmpty(PIO.getHelpUrl())) {
			// Links open inside this screen, not in a browser
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(PIO.getHelpUrl());
		} else {
			webView.setVisibility(View.GONE);
			findViewById(R.id.textview_help_unavailable).setVisibility(View.VISIBLE);
		}
	}
}
