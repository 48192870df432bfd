/*
 * Loads the page built by h5WebUrl in the inherited WebView after recording "h5" as the SDK
 * payment type. Its page client shows the spinner on each page start, hides it when loading
 * finishes, and hides the header only while the URL contains the site prefix. The back key closes
 * the screen at once instead of stepping through WebView history, while the header's back button
 * from the base class still goes back in history first.
 */
package com.rensara.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class H5PayActivity
  extends BaseWebActivity
{
  private static final String TAG = "H5PayActivity";
  private H5PayActivity mInstance;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.mInstance = this;
    
    this.titleTv.setText(RUtils.getString(this.mInstance, 
      "eg_new_h5pay_header_title"));
    
    String webUrl = h5WebUrl();
    
    // Set before the page loads, so the SDK manager holds "h5" for the whole time this screen is
    // open.
    EGSDKMgr.getInstance().setPaymentType("h5");
    
    EGUtil.log("H5PayActivity", "webUrl = " + webUrl);
    
    this.mWebView.setWebViewClient(new H5WebClient(this.pb, this.mInstance));
    this.mWebView.loadUrl(webUrl);
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back ends the flow even partway through the web pages, and nothing is reported back from
    // here.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      this.mInstance.finish();
      
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  private class H5WebClient
    extends EGWebClient
  {
    private ProgressBar mProgressBar = null;
    
    public H5WebClient(ProgressBar mProgressBar, Activity activity)
    {
      super(activity);
      this.mProgressBar = mProgressBar;
    }
    
    public void onPageFinished(WebView view, String url)
    {
      if (this.mProgressBar.getVisibility() != View.GONE) {
        this.mProgressBar.setVisibility(View.GONE);
      }
    }
    
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      this.mProgressBar.setVisibility(View.VISIBLE);
      // Same substring test as in Center: the header is hidden on the site's own pages and shown
      // for any other URL.
      if (url.contains(
        EGUtil.getsubString("https://center.studio-portal.example/index.php"))) {
        H5PayActivity.this.header.setVisibility(View.GONE);
      } else {
        H5PayActivity.this.header.setVisibility(View.VISIBLE);
      }
    }
  }
}
