/*
 * Holds one playlist's numeric id, name, UUID and creation and modification dates, read from a
 * JSON object. It keeps the JSON text it was built from and returns it from toString and
 * getRowData.
 */
package com.ixdetor.android.tardisboxnet.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Playlist {

    private String rowData;
    private long listID;
    private String listName;
    private String listUUID;
    private String createdDate;
    private String modifiedDate;

    public Playlist(){
        super();
    }

    /**
     * If the text is not valid JSON, the exception is printed and swallowed. rowData is still set,
     * and the parsed fields stay null or 0.
     */
    public Playlist(String data) {
        rowData = data;
        try {
            parseObject(new JSONObject(data));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Playlist(JSONObject json) {
        rowData = json.toString();
        try {
            parseObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key does not throw: listID becomes 0 and the string fields become empty strings.
     * The throws clause is declared, but the opt methods used here do not raise it.
     */
    public void parseObject(JSONObject json) throws JSONException {
        listID = json.optLong("listID");
        listName = json.optString("listName");
        listUUID = json.optString("listUUID");
        createdDate = json.optString("createdDate");
        modifiedDate = json.optString("modifiedDate");
    }

    /**
     * An alias for getListName, giving playlists the same getName accessor that File has.
     */
    public String getName() {
        return getListName();
    }


    @Override
    public String toString() {
        // Returns the stored JSON text, which is null when the object was built with the
        // no-argument constructor.
        return rowData;
    }

    /**
     *
     * @return String the row data that was originally used to
     * fill this object with values.
     */
    public String getRowData() {
        return rowData;
    }

    public void setRowData(String rowData) {
        this.rowData = rowData;
    }

    public long getListID() {
        return listID;
    }

    public void setListID(long listID) {
        this.listID = listID;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public String getListUUID() {
        return listUUID;
    }

    public void setListUUID(String listUUID) {
        this.listUUID = listUUID;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getModifiedDate() {
        return modifiedDate;
    }

    public void setModifiedDate(String modifiedDate) {
        this.modifiedDate = modifiedDate;
    }
}
