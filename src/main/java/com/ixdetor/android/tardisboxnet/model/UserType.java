/*
 * Holds a user type code and its description, read with optString so missing keys become empty
 * strings; the source JSON text is kept in rowData.
 */
package com.ixdetor.android.tardisboxnet.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserType {

    private String rowData;

    private String userType;
    private String userTypeDescriptioin;

    public UserType() {
    }

    /**
     * Malformed JSON only prints a stack trace, leaving both fields null while rowData still holds
     * the text.
     */
    public UserType(String json) {
        this.rowData = json;
        try {
            JSONObject jsonObj = new JSONObject(json);
            parseObject(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public UserType(JSONObject json) {
        this.rowData = json.toString();
        parseObject(json);
    }

    private void parseObject(JSONObject jsonObj) {
        userType = jsonObj.optString("userType");
        userTypeDescriptioin = jsonObj.optString("userTypeDescriptioin");
    }

}
