package com.rensara.sdk.mgr;

import android.app.Activity;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.rensara.utils.EGUtil;
import com.rensara.utils.UiUtil;

/**
 * Base client of the SDK's web screens: a page whose certificate is not trusted is not loaded,
 * and the user is told so.
 */
public class EGWebClient extends WebViewClient {
    private static final String TAG = "EGWebClient";
    private Activity mActivity;

    public EGWebClient(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        EGUtil.log(TAG, "onReceivedSslError " + error);
        // super is not called, because its default cancels the load at once. The handler goes to
        // the dialog, and the page waits until the handler is told to proceed or cancel.
        UiUtil.showSslErroDialog(mActivity, handler);
    }
}
