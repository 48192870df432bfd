package com.rensara.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.rensara.sdk.activity.Center;

/**
 * Chrome client of the user center and advert screens: shows the page's load progress and lets
 * the user center's page pick a file to upload.
 */
public class EGWebChromeClient extends WebChromeClient {
    private static final String TAG = "EGWebChromeClient";
    private Activity mActivity;
    private int mRequestSelectFileCode;

    /**
     * fileChooserResultCode is the request code of the pre-Lollipop chooser (Center.mUploadMessage);
     * this client only serves the Lollipop one, whose result comes back under
     * requestSelectFileCode.
     */
    public EGWebChromeClient(Activity activity, int fileChooserResultCode, int requestSelectFileCode) {
        mActivity = activity;
        mRequestSelectFileCode = requestSelectFileCode;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The screen must hold a ProgressBar with this id; the cast and setProgress depend on it.
        ProgressBar progressBar = (ProgressBar) mActivity.findViewById(
                RUtils.getViewId(mActivity, "eg_new_center_progress"));
        progressBar.setProgress(newProgress);
    }

    /**
     * Hands the callback to Center, which answers it from onActivityResult; false (no chooser)
     * when the screen is not a Center or nothing can pick a file.
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        if (!(mActivity instanceof Center)) {
            return false;
        }
        Center center = (Center) mActivity;
        // Stored before the chooser starts so that onActivityResult finds it; it is reset when
        // nothing can pick, so no stale callback is answered later.
        center.uploadMessage = filePathCallback;
        try {
            center.startActivityForResult(fileChooserParams.createIntent(), mRequestSelectFileCode);
            return true;
        } catch (ActivityNotFoundException e) {
            EGUtil.log(TAG, "no file chooser: " + e);
            center.uploadMessage = null;
            // false tells the WebView that no chooser is shown and this client will not answer the
            // callback.
            return false;
        }
    }
}
