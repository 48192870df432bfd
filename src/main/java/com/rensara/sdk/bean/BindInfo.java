package com.rensara.sdk.bean;

import com.rensara.sdk.api.EGSDK;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Answer of the bind-info request: what is bound to the user, keyed by bind type ("0" EG account
 * with the account name as value, "2" Facebook, "4" Google). The map keeps the server's order.
 */
public class BindInfo {
    // until an answer is read
    private int code = EGSDK.EG_CODE_FAIL;
    /**
     * Starts empty rather than null, so callers can read it before any answer. A LinkedHashMap
     * keeps the server's order of bind types.
     */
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

    /**
     * Stored as given; a map that does not keep order loses the server's order.
     */
    public void setBindInfoMap(Map<String, String> bindInfoMap) {
        this.bindInfoMap = bindInfoMap;
    }
}
