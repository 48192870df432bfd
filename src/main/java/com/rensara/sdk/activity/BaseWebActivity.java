/*
 * Base screen for the SDK's web pages: it inflates a shared layout with a header (back, close,
 * title), a WebView and a progress bar, finds them by resource name, wires the two buttons and
 * applies the SDK's WebView settings. Subclasses call super.onCreate first and then rely on these
 * protected fields being set. centerUrl and h5WebUrl build GET URLs for two fixed server paths
 * from the parameters returned by EGUtil.getWebUrl.
 */
package com.rensara.sdk.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.utils.EGHttpUtil;
import com.rensara.utils.EGUtil;
import com.rensara.utils.RUtils;

import java.util.HashMap;
import java.util.TimeZone;

public class BaseWebActivity
  extends BaseActivity
{
  protected RelativeLayout header;
  protected BaseWebActivity mInstance;
  protected ImageButton backBtn;
  protected ImageButton closeBtn;
  protected TextView titleTv;
  protected WebView mWebView;
  protected ProgressBar pb;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // requestWindowFeature must come before setContentView, because the platform rejects window
    // features once content has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(RUtils.getLayoutId(this, "eg_new_center"));
    
    this.mInstance = this;
    
    initViews();
    initLinstener();
    
    EGSDKMgr.getInstance().webViewSettings(this.mWebView, this.mInstance);
  }
  
  private View getView(String idName)
  {
    return this.mInstance.findViewById(RUtils.getViewId(this.mInstance, idName));
  }
  
  private void initViews()
  {
    this.backBtn = ((ImageButton)getView("eg_new_center_back_img"));
    this.header = ((RelativeLayout)getView("eg_new_center_header"));
    this.titleTv = ((TextView)getView("eg_new_web_title_tv"));
    this.closeBtn = ((ImageButton)getView("eg_new_center_close_img"));
    
    this.mWebView = ((WebView)getView("eg_new_center_webview"));
    this.pb = ((ProgressBar)getView("eg_new_center_progress"));
  }
  
  private void initLinstener()
  {
    this.backBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        // Back steps through WebView history first and closes the screen only when no history is
        // left.
        if (BaseWebActivity.this.mWebView.canGoBack()) {
          BaseWebActivity.this.mWebView.goBack();
        } else {
          BaseWebActivity.this.finish();
        }
      }
    });
    this.closeBtn.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v)
      {
        if (BaseWebActivity.this.mInstance != null) {
          BaseWebActivity.this.mInstance.finish();
        }
      }
    });
  }
  
  protected String centerUrl()
  {
    HashMap<String, String> postParams = EGUtil.getWebUrl("yes", this.mInstance);
    // Adds the default zone's short name for standard time (the daylight flag is false), so the
    // value does not change with summer time.
    postParams.put("displayName", TimeZone.getDefault().getDisplayName(false, 
      TimeZone.SHORT));
    String centerUrl = EGHttpUtil.pingGetUrl("https://center.studio-portal.example/index.php/user", postParams);
    return centerUrl;
  }
  
  protected String h5WebUrl()
  {
    // Passes "no" where centerUrl passes "yes" and adds no time-zone value.
    HashMap<String, String> postParams = EGUtil.getWebUrl("no", this.mInstance);
    String h5WebUrl = EGHttpUtil.pingGetUrl(
      "https://center.studio-portal.example/index.php/recharge/index", postParams);
    return h5WebUrl;
  }
}
