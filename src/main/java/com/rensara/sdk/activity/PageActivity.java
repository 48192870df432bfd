/*
 * Shows the page named by the "url" intent extra in the web view and progress bar inherited from
 * BaseWebActivity. onCreate hides the bottom system menu and installs EGPageWebClient before
 * loading the address. The client shows the progress bar while a page loads and hides it when
 * loading finishes.
 */
package com.rensara.sdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.UiUtil;

public class PageActivity extends BaseWebActivity {
	private static final String TAG = "PageActivity";
	private PageActivity mInstance;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mInstance = this;
		UiUtil.hideBottomUiMenu(mInstance);
		Intent intent = getIntent();

		String urlString = intent.getStringExtra("url"); // url地址

		// Installed before loadUrl so the first page's start event already reaches this client.
		mWebView.setWebViewClient(new EGPageWebClient(pb, mInstance));

		mWebView.loadUrl(urlString);

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Overrides only page start and finish to drive the progress bar; all other client behaviour
	 * comes from EGWebClient.
	 */
	public class EGPageWebClient extends EGWebClient {
		private ProgressBar pb = null;

		public EGPageWebClient(ProgressBar progressBar, Activity activity) {
			super(activity);
			this.pb = progressBar;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (pb.getVisibility() != View.GONE) {
				pb.setVisibility(View.GONE);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			pb.setVisibility(View.VISIBLE);
		}

	}

}
