package com.rensara.sdk.bean;

/**
 * Answer of the activity-page request: the page URL to load.
 */
public class ActInfo {
    /**
     * Until an answer is read it holds 2 (EGSDK.EG_CODE_FAIL).
     */
    private int code = 2;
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
