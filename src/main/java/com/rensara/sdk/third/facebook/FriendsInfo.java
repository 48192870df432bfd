/*
 * Serializable holder for one Facebook friend's display data: a picture URL, Facebook id,
 * nickname, an installed-app flag and the friend's CP uid, read and written only through plain
 * getters and setters with no checks.
 */
package com.rensara.sdk.third.facebook;

import java.io.Serializable;

public class FriendsInfo implements Serializable {
    private String pictureUrl;//头像
    private String fbId;//faceBook ID
    private String fbNickName;//显示名称
    /**
     * Starts as false until setInstallApp is called, so a freshly built entry reads as a friend
     * who does not have the app installed.
     */
    private boolean isInstallApp = false;
    private String fbFriendsCpUid;//好友的CPid

    public String getFbFriendsCpUid() {
        return fbFriendsCpUid;
    }

    public void setFbFriendsCpUid(String fbFriendsCpUid) {
        this.fbFriendsCpUid = fbFriendsCpUid;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getFbId() {
        return fbId;
    }

    public void setFbId(String fbId) {
        this.fbId = fbId;
    }

    public String getFbNickName() {
        return fbNickName;
    }

    public void setFbNickName(String fbNickName) {
        this.fbNickName = fbNickName;
    }

    public boolean isInstallApp() {
        return isInstallApp;
    }

    public void setInstallApp(boolean installApp) {
        isInstallApp = installApp;
    }
}
