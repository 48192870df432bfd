package com.rensara.sdk.mgr;

import com.rensara.sdk.bean.AdvInfo;
import com.rensara.sdk.bean.BindInfo;
import com.rensara.sdk.bean.EGUserInfo;

import java.util.Map;

/**
 * Callbacks of the SDK's own requests. NetWorkMgr calls them on its background thread.
 */
public class EGCallback {

    /**
     * Runs on NetWorkMgr's background thread, so any UI work has to be posted to the main thread.
     */
    public interface LoginCallback {
        public void onLoginResult(int code, EGUserInfo user);
    }

    public interface BindInfoCallback {
        public void onBindInfoResult(int code, BindInfo info);
    }

    public interface AdvCallback {
        public void onAdvResult(int code, AdvInfo info);
    }

    public interface ActCallBack {
        /**
         * Also called on the background thread, with the result code and the page URL.
         */
        public void getActUrl(int code, String url);
    }

    /**
     * The map goes from Facebook id to cp uid; it is empty when the request failed.
     */
    public interface GetFbCPUidCallback {
        public void onGetUidResult(Map<String, String> map);
    }
}
