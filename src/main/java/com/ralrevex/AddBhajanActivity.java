/*
 * Shows a JavaScript-enabled WebView loading HTML or a URL handed over in the intent, or else the
 * default add page. Every load is covered by the ProgressDialog held in pd: onCreate and
 * onBackPressed show it, and Callback dismisses whichever dialog pd holds when a page finishes.
 */
package com.ralrevex;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AddBhajanActivity extends AppCompatActivity {

	String MY_ACTIVITY = "AddBhajanActivity";
	ProgressDialog pd;

	WebView web_view;

	@Override
	public void onBackPressed() {

		String current_url = web_view.getUrl();

		// Going back is refused once the URL ends in /confirmation, so back then closes the
		// activity instead of returning to the earlier page.
		if ((web_view.canGoBack() == true) && (current_url.endsWith("/confirmation") == false)) {
			// Unlike the onCreate dialog, this one can be cancelled by the user.
			pd = ProgressDialog.show(this, "", "Loading...", true, true);
			web_view.goBack();
		} else {
			// back is not possible now and therefore closing the activity
			finish();
		}
		Log.i(MY_ACTIVITY, "Current URL : " + web_view.getUrl());

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bhajan);

		setTitle("\u092d\u091c\u0928 \u091c\u094b\u095c\u0947\u0902");

		pd = ProgressDialog.show(this, "", "Loading...", true);

		web_view = (WebView) findViewById(R.id.webView1);
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.setWebViewClient(new Callback(this));
		// a push message may hand over a page or its HTML to show instead of the add form
		String url = getIntent().getStringExtra("url");
		String html_code = getIntent().getStringExtra("html_code");
		if (html_code != null) {
			web_view.loadDataWithBaseURL(null, html_code, "text/html", "UTF-8", null);
		} else if (url != null && url.length() > 0) {
			web_view.loadUrl(url);
		} else {
			web_view.loadUrl("http://www.devotional-songs.example/add");
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	static class Callback extends WebViewClient {
		final AddBhajanActivity activity;

		Callback(AddBhajanActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps every link inside this WebView.
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (this.activity.pd != null && this.activity.pd.isShowing()) {
				this.activity.pd.dismiss();
			}
		}
	}
}
