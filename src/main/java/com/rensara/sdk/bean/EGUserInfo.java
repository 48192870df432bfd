package com.rensara.sdk.bean;

import com.rensara.sdk.api.EGSDK;

/**
 * The user a login answer describes. EGParserJson fills the server's fields; NetWorkMgr adds the
 * third-party id and type of the way in (type "0" EG account, "1" device, "2" Facebook, "4"
 * Google) and whether the login is silent.
 */
public class EGUserInfo {
    /**
     * Result code of the login; EGSDK.EG_CODE_FAIL until an answer is read.
     */
    public int code = EGSDK.EG_CODE_FAIL;
    // short (cp) uid handed to the game
    public String uid;
    // the platform's own uid sent back in requests
    public String longUid;
    public String token;
    // EG account name, null when the user has none
    public String account;
    /**
     * Set by NetWorkMgr from the way in, not read from the server's answer.
     */
    public String thirdUid;
    public String thirdAccountType;
    public String thirdNickName;
    public boolean emailBound;
    public boolean accountBound;
    public boolean isRegistEvent;
    public boolean isVisitor;
    // a silent login is not kept as the logged-in user
    public boolean silent;

    /**
     * Resets every field to its state before any answer, so one instance can be reused from one
     * login to the next.
     */
    public void clear() {
        code = EGSDK.EG_CODE_FAIL;
        uid = null;
        longUid = null;
        token = null;
        account = null;
        thirdUid = null;
        thirdAccountType = null;
        thirdNickName = null;
        emailBound = false;
        accountBound = false;
        isRegistEvent = false;
        isVisitor = false;
        silent = false;
    }

    public boolean isVisitor() {
        return isVisitor;
    }

    /**
     * True when an EG account is bound to this user.
     */
    public boolean isBindAcc() {
        return accountBound;
    }
}
