/*
 * Opens any URL passed as the "href_url" intent extra in the inherited WebView, with the header
 * hidden and a spinner shown while pages load.
 */
package com.rensara.sdk.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;

public class HrefWebActivity
  extends BaseWebActivity
{
  private static final String TAG = "HrefWebActivity";
  private String href_url;
  private HrefWebActivity mInstance;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.mInstance = this;
    
    this.href_url = getIntent().getStringExtra("href_url");
    // Settings are applied again here on top of those already applied in BaseWebActivity.onCreate.
    EGSDKMgr.getInstance().webViewSettings(this.mWebView, this.mInstance);
    this.mWebView.setWebViewClient(new EGAnnoWebClient(this.mInstance));
    this.mWebView.loadUrl(this.href_url);
  }
  
  public class EGAnnoWebClient
    extends EGWebClient
  {
    /**
     * A private constructor on a public inner class, so only this activity creates it.
     */
    private EGAnnoWebClient(Activity activity)
    {
      super(activity);
    }
    
    public void onPageFinished(WebView view, String url)
    {
      if (HrefWebActivity.this.pb.getVisibility() != View.GONE) {
        HrefWebActivity.this.pb.setVisibility(View.GONE);
      }
    }
    
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      HrefWebActivity.this.header.setVisibility(View.GONE);
      HrefWebActivity.this.pb.setVisibility(View.VISIBLE);
    }
  }
}
