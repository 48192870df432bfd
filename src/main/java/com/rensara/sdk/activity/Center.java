/*
 * Shows the logged-in user's page in the inherited WebView and decides what the hardware back key
 * does. onCreate closes at once when the login manager has no user info; otherwise it loads the
 * URL from centerUrl, records "center" as the payment type, and installs a chrome client for file
 * picking and its own page client. After each page load the client compares the URL path with a
 * fixed list of index paths and stores the outcome in the static isFirst flag, which onKeyDown
 * reads: on an index page back closes the screen, elsewhere it steps back in WebView history.
 * onActivityResult hands picked files back to a pending upload callback.
 */
package com.rensara.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rensara.sdk.mgr.EGLoginMgr;
import com.rensara.sdk.mgr.EGSDKMgr;
import com.rensara.sdk.mgr.EGWebClient;
import com.rensara.utils.EGUtil;
import com.rensara.utils.EGWebChromeClient;
import com.rensara.utils.RUtils;
import com.rensara.utils.UiUtil;

import java.net.MalformedURLException;
import java.net.URL;

@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
public class Center
  extends BaseWebActivity
{
  private static final String TAG = "Center";
  private Center mInstance;
  // Static, so the flag is shared by all instances and keeps its last value between launches until
  // a page load sets it again.
  private static boolean isFirst = true;
  // Matched by exact path only: "/user/" with a trailing slash or "/user/profile" do not count as
  // index pages.
  private String[] indexArray = { "/user", "/user/visitor", 
    "/index.php/user", "/user/index", "/index.php/user/index" };
  
  public ValueCallback<Uri> mUploadMessage;
  public static final int REQUEST_SELECT_FILE = 100;
  public static final int FILECHOOSER_RESULTCODE = 1;
  public ValueCallback<Uri[]> uploadMessage;
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    this.mInstance = this;
    
    this.titleTv.setText(RUtils.getString(this.mInstance, 
      "eg_new_center_title"));
    if (EGLoginMgr.getInstance().mUserInfo != null)
    {
      String webUrl = centerUrl();
      EGUtil.log("Center", "Center-------->" + webUrl);
      
      EGSDKMgr.getInstance().setPaymentType("center");
      
      this.mWebView.setWebChromeClient(new EGWebChromeClient(
        this.mInstance, FILECHOOSER_RESULTCODE, REQUEST_SELECT_FILE));
      
      this.mWebView.setWebViewClient(new CenterWebClient(this.pb, this.mInstance));
      this.mWebView.loadUrl(webUrl);
    }
    else
    {
      finish();
    }
  }
  
  @SuppressLint({"NewApi"})
  private void isCenterIndex()
  {
    isFirst = true;
    
    Log.i("Center", "isCenterIndex");
  }
  
  @SuppressLint({"NewApi"})
  private void isCenterOtherPage()
  {
    isFirst = false;
    
    Log.i("Center", "isCenterOtherPage");
  }
  
  private boolean isDirect(String url)
  {
    try
    {
      URL uURL = new URL(url);
      String path = uURL.getPath();
      for (String s : this.indexArray) {
        if (s.equals(path)) {
          return true;
        }
      }
    }
    catch (MalformedURLException e) {
      e.printStackTrace();
    }
    return false;
  }
  
  public boolean canGoBack()
  {
    return this.mWebView.canGoBack();
  }
  
  public void webViewGoBack()
  {
    this.mWebView.goBack();
  }
  
  public void webViewReload()
  {
    this.mWebView.reload();
  }
  
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      // isFirst starts true and changes only in onPageFinished, so before the first page finishes,
      // back closes the screen unless an earlier load left the flag false.
      if (!isFirst)
      {
        this.mWebView.goBack();
        
        return true;
      }
      if (isFirst)
      {
        this.mInstance.finish();
        
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }
  
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    // Below API 21 results are ignored entirely, and super is not called for any request code.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Nothing in this class assigns uploadMessage or mUploadMessage; this method only delivers
      // to them and clears them.
      if (requestCode == REQUEST_SELECT_FILE)
      {
        if (this.uploadMessage == null) {
          return;
        }
        // parseResult turns a cancelled pick into null, and clearing the field afterwards means
        // each pending callback is answered once.
        this.uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(
          resultCode, intent));
        this.uploadMessage = null;
      }
      else if (requestCode == FILECHOOSER_RESULTCODE)
      {
        if (this.mUploadMessage == null) {
          return;
        }
        // A cancelled pick or a missing intent delivers null, which still releases the page's
        // pending request.
        Uri result = (intent == null) || (resultCode != Activity.RESULT_OK) ? null : 
          intent.getData();
        this.mUploadMessage.onReceiveValue(result);
        this.mUploadMessage = null;
      }
      else
      {
        // Any other request code, including codes this screen did not start, shows the
        // upload-failed toast.
        UiUtil.showToast(this.mInstance, RUtils.getString(this.mInstance, "eg_string_file_upload_falie"));
      }
    }
  }
  
  private class CenterWebClient
    extends EGWebClient
  {
    private ProgressBar mProgressBar = null;
    
    private CenterWebClient(ProgressBar mProgressBar, Activity activity)
    {
      super(activity);
      this.mProgressBar = mProgressBar;
    }
    
    public void onPageFinished(WebView view, String url)
    {
      if (this.mProgressBar.getVisibility() != View.GONE) {
        this.mProgressBar.setVisibility(View.GONE);
      }
      EGUtil.log("Center", "url = " + url);
      // The index check runs after every load, so going from an index page to any other path
      // switches back to history navigation.
      if (Center.this.isDirect(url)) {
        Center.this.isCenterIndex();
      } else {
        Center.this.isCenterOtherPage();
      }
    }
    
    public void onPageStarted(WebView view, String url, Bitmap favicon)
    {
      this.mProgressBar.setVisibility(View.VISIBLE);
      EGUtil.log("Center", "center url==" + url);
      // The header is hidden while the URL contains the value from EGUtil.getsubString and shown
      // otherwise; the test is a plain substring match anywhere in the URL.
      if (url.contains(
        EGUtil.getsubString("https://center.studio-portal.example/index.php"))) {
        Center.this.header.setVisibility(View.GONE);
      } else {
        Center.this.header.setVisibility(View.VISIBLE);
      }
    }
  }
}
