package com.rensara.sdk.bean;

import com.rensara.sdk.api.EGSDK;

/**
 * Answer of the activity-page request: the page URL to load.
 */
public class ActInfo {
    // until an answer is read
    private int code = EGSDK.EG_CODE_FAIL;
    /**
     * Page URL to load; null until an answer that has one is read.
     */
    private String url;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
