/*
 * Parses one Google Drive entry from JSON into the shared File model. Snake_case keys fill this
 * class's own fields and the inherited description, extension, fileSize and fileType. It can be
 * built from a JSON string, where malformed text is logged and the fields stay unset, or from a
 * JSONObject. isFolder decides folder status from the MIME type, toString marks folders with "D ",
 * and getId and getName return this class's own fields instead of the base class's.
 */
package com.ixdetor.android.tardisboxnet.model.googledrive;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import us.zaped.android.util.log.L;

public class File extends com.ixdetor.android.tardisboxnet.model.File {

    /**
     * Log tag used when the string constructor fails to parse.
     */
    private final String TAG = File.class.getSimpleName();

    private String alternate_link;
    private String creation_date;
    private String download_url;
    private String file_type_str;
    private String icon_link;
    private String id;
    private String mime_type;
    private String modified_date;
    private String name;
    private String open_with_apps;
    private String thumbnail;

    public File() {
    }

    /**
     * rowData is set before parsing, so it holds the text even when parsing throws and every field
     * stays null.
     */
    public File(String json) {
        this.rowData = json;
        try {
            JSONObject jsonObj = new JSONObject(json);
            parseObject(jsonObj);
        } catch (JSONException e) {
            e.printStackTrace();
            L.e(TAG, json, e);
        }
    }

    public File(JSONObject json) {
        this.rowData = json.toString();
        parseObject(json);
    }

    /**
     * optString turns every missing key into an empty string, so after parsing no field is null;
     * file_size is kept as text, not a number.
     */
    @Override
    protected void parseObject(JSONObject jsonObj) {
        alternate_link = jsonObj.optString("alternate_link");
        creation_date = jsonObj.optString("creation_date");
        description = jsonObj.optString("description");
        download_url = jsonObj.optString("download_url");
        extension = jsonObj.optString("extension");
        fileSize = jsonObj.optString("file_size");
        fileType = jsonObj.optString("file_type");
        file_type_str = jsonObj.optString("file_type_str");
        icon_link = jsonObj.optString("icon_link");
        id = jsonObj.optString("id");
        mime_type = jsonObj.optString("mime_type");
        modified_date = jsonObj.optString("modified_date");
        name = jsonObj.optString("name");
        open_with_apps = jsonObj.optString("open_with_apps");
        thumbnail = jsonObj.optString("thumbnail");
    }

    @Override
    public boolean isFolder(){
        // Any MIME type containing "folder" counts, while an empty or null one does not; for
        // example "text/plain" gives false.
        if (!TextUtils.isEmpty(mime_type) && mime_type.indexOf("folder") > -1){
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // A folder named "Photos" prints as "D Photos", and a file named "a.txt" prints as just
        // "a.txt".
        return (isFolder()?"D ":"")+name;
    }

    public String getAlternate_link() {
        return alternate_link;
    }
    public void setAlternate_link(String alternate_link) {
        this.alternate_link = alternate_link;
    }
    public String getCreation_date() {
        return creation_date;
    }
    public void setCreation_date(String creation_date) {
        this.creation_date = creation_date;
    }

    public String getDownload_url() {
        return download_url;
    }
    public void setDownload_url(String download_url) {
        this.download_url = download_url;
    }
    public String getFile_type_str() {
        return file_type_str;
    }
    public void setFile_type_str(String file_type_str) {
        this.file_type_str = file_type_str;
    }
    public String getIcon_link() {
        return icon_link;
    }
    public void setIcon_link(String icon_link) {
        this.icon_link = icon_link;
    }
    /**
     * Returns the Drive id string parsed from JSON, not the numeric dbid that parseFiles assigns.
     */
    @Override
    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getMime_type() {
        return mime_type;
    }
    public void setMime_type(String mime_type) {
        this.mime_type = mime_type;
    }
    public String getModified_date() {
        return modified_date;
    }
    public void setModified_date(String modified_date) {
        this.modified_date = modified_date;
    }
    @Override
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getOpen_with_apps() {
        return open_with_apps;
    }
    public void setOpen_with_apps(String open_with_apps) {
        this.open_with_apps = open_with_apps;
    }
    public String getThumbnail() {
        return thumbnail;
    }
    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

}
