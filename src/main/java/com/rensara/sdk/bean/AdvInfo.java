package com.rensara.sdk.bean;

import com.rensara.sdk.api.EGSDK;

import org.json.JSONArray;

import java.util.List;

/**
 * Answer of the advert request: the ids of the adverts and the raw "ads" array, which is handed
 * to the advert page as it came.
 */
public class AdvInfo {
    // until an answer is read
    private int code = EGSDK.EG_CODE_FAIL;
    /**
     * Null until an answer is read, and again after clrea.
     */
    private List<String> idList;
    /**
     * The raw "ads" array, passed to the advert page unchanged; null until read and after clrea.
     */
    private JSONArray jsonArray;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public List<String> getIdList() {
        return idList;
    }

    public void setIdList(List<String> idList) {
        this.idList = idList;
    }

    public JSONArray getJsonArray() {
        return jsonArray;
    }

    public void setJsonArray(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
    }

    /**
     * Forgets everything read so far (the name is the project's spelling of "clear").
     */
    public void clrea() {
        code = EGSDK.EG_CODE_FAIL;
        idList = null;
        jsonArray = null;
    }
}
