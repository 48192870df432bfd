package com.rensara.sdk.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answer of the bind-info request: what is bound to the user, keyed by bind type ("0" EG account
 * with the account name as value, "2" Facebook, "4" Google). The map keeps the server's order.
 */
public class BindInfo {
    /**
     * Until an answer is read it holds 2 (EGSDK.EG_CODE_FAIL).
     */
    private int code = 2;
    private Map<String, String> bindInfoMap = new LinkedHashMap<String, String>();

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Map<String, String> getBindInfoMap() {
        return bindInfoMap;
    }

    public void setBindInfoMap(Map<String, String> bindInfoMap) {
        this.bindInfoMap = bindInfoMap;
    }
}
