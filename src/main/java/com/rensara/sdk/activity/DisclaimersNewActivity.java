/*
 * Displays a server page chosen by the device language, with the header hidden and a spinner shown
 * while each page loads. onCreate applies the SDK WebView settings again on top of those from the
 * base class, installs its page client and loads a URL built from EGUtil.getLanguage.
 */
package com.rensara.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.EGUtil;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class DisclaimersNewActivity
  extends BaseWebActivity
{
  private static String TAG = "DisclaimersNewActivity";
  private DisclaimersNewActivity mInstance;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.mInstance = this;
    
    EGSDKMgr.getInstance().webViewSettings(this.mWebView, this.mInstance);
    
    this.mWebView.setWebViewClient(new DisclaimersWebClient(this.pb, this.mInstance));
    
    // For example, a language value of "en" gives the path .../index.php/html?lang=en.
    String webUrl = "https://center.studio-portal.example/index.php/html?lang=" + 
      EGUtil.getLanguage(this.mInstance);
    EGUtil.log(TAG, TAG + "-------->" + webUrl);
    this.mWebView.loadUrl(webUrl);
  }
  
  private class DisclaimersWebClient
    extends EGWebClient
  {
    private ProgressBar mProgressBar = null;
    
    public DisclaimersWebClient(ProgressBar mProgressBar, Activity activity)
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
      // The header is hidden on every page start, whereas Center and H5PayActivity decide it per
      // URL.
      DisclaimersNewActivity.this.header.setVisibility(View.GONE);
      this.mProgressBar.setVisibility(View.VISIBLE);
    }
  }
}
