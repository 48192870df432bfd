/*
 * Shows an ad page in the inherited WebView and hands it the string passed in the launching
 * intent. onCreate reads the "ad_data" extra, installs a page client holding that string, and
 * loads a fixed template page. When the page finishes loading, the client calls the page's
 * AndroidData function with the string escaped by jsStringContent. Leaving with back closes the
 * screen and reports result 1 to the ad manager.
 */
package com.rensara.sdk.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.rensara.sdk.mgr.AdvMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.EGWebChromeClient;
import com.rensara.utils.UiUtil;

public class AdvertiseActivity
  extends BaseWebActivity
{
  private static final String TAG = "AdvertiseActivity";
  public static final int FILECHOOSER_RESULTCODE = 1;
  public static final int REQUEST_SELECT_FILE = 100;
  private AdvertiseActivity mInstance;
  private String ad_data;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    UiUtil.hideBottomUiMenu(this);
    
    this.mInstance = this;
    
    this.ad_data = getIntent().getStringExtra("ad_data");
    
    EGSDKMgr.getInstance().webViewSettings(this.mWebView, this.mInstance);
    this.mWebView.setWebViewClient(new EGAdvWebClient(this.mInstance, this.ad_data));
    this.mWebView.setWebChromeClient(new EGWebChromeClient(this.mInstance, FILECHOOSER_RESULTCODE, REQUEST_SELECT_FILE));
    
    this.mWebView.loadUrl("https://www.studio-portal.example/template/ad_pic.html");
  }
  
  private static String jsStringContent(String value)
  {
    StringBuilder sb = new StringBuilder(value.length() + 16);
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      if ((c >= 0x20) && (c < 0x7f) && (c != '\\') && (c != '\'') && (c != '"') && (c != '<') && (c != '>') && (c != '%') && (c != '&')) {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }
  
  /**
   * super is not called, so closing happens only through mInstance; the ad manager is notified
   * even when mInstance is null.
   */
  public void onBackPressed()
  {
    if (this.mInstance != null) {
      this.mInstance.finish();
    }
    AdvMgr.getInstance().notifyLoadWebFinalResult(1);
  }
  
  public class EGAdvWebClient
    extends EGWebClient
  {
    private String data;
    
    public EGAdvWebClient(Activity activity, String data)
    {
      super(activity);
      this.data = data;
    }
    
    public void onPageFinished(WebView view, String url)
    {
      if (AdvertiseActivity.this.pb.getVisibility() != View.GONE) {
        AdvertiseActivity.this.pb.setVisibility(View.GONE);
      }
      // String.valueOf turns a missing extra into the text "null" before it is escaped.
      AdvertiseActivity.this.mWebView.loadUrl("javascript:AndroidData('" + AdvertiseActivity.jsStringContent(String.valueOf(this.data)) + "')");
    }
    
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      // The header is hidden on every page start, and the spinner stays visible until
      // onPageFinished hides it.
      AdvertiseActivity.this.header.setVisibility(View.GONE);
      AdvertiseActivity.this.pb.setVisibility(View.VISIBLE);
    }
  }
}
