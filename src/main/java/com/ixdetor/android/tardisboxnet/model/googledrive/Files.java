/*
 * Collects Google Drive entries from a JSON "files" array as googledrive File objects. Unlike the
 * parent's JSON constructor, this one keeps neither the raw text, the error text nor the success
 * flag; it only throws RuntimeException when "success" is false.
 */
package com.ixdetor.android.tardisboxnet.model.googledrive;

import com.ixdetor.android.tardisboxnet.model.UserFiles;

import org.json.JSONArray;
import org.json.JSONObject;

public class Files extends UserFiles {

    public Files(){}

    public Files(String directoryId, JSONObject jsonObject) {
        this.directoryId = directoryId;
        if (!jsonObject.optBoolean("success")) {
            throw new RuntimeException("Result failed");
        } else {
            parseFiles(jsonObject);
        }
    }

    /**
     * Same loop as the parent's, but File here resolves to the googledrive subclass, so the list
     * holds Drive entries with their extra fields.
     */
    @Override
    protected void parseFiles(JSONObject jsonObject) {
        JSONArray jsonFiles = jsonObject.optJSONArray("files");
        for (int i = 0; i < jsonFiles.length(); i++) {
            File file = new File(jsonFiles.optJSONObject(i));
            file.setDbid(i);
            userFiles.add(file);
        }
    }

}
