package com.ralrevex;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class AddBhajanActivity$Callback extends WebViewClient {
	final AddBhajanActivity activity;

	AddBhajanActivity$Callback(AddBhajanActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return (false);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (this.activity.pd != null && this.activity.pd.isShowing()) {
			this.activity.pd.dismiss();
		}
	}
}
