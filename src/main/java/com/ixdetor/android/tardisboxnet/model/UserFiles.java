/*
 * Holds the file entries parsed from a JSON response's "files" array, plus the id, name and path
 * of the directory they belong to. The JSON constructor hands the raw text to BasicData, then
 * checks "success": when it is false it stores the "error" text and throws RuntimeException,
 * otherwise it marks success and calls parseFiles. parseFiles is overridable, which lets a
 * subclass build its own File type from the same array.
 */
package com.ixdetor.android.tardisboxnet.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserFiles extends BasicData {

    protected ArrayList<File> userFiles = new ArrayList<>();
    protected String directoryId;

    private String directoryName;
    private String directoryPath;

    public UserFiles() {
    }

    public UserFiles(String directoryId, JSONObject jsonObj) {
        super(jsonObj.toString());
        this.directoryId = directoryId;
        if (!jsonObj.optBoolean("success")) {
            error = jsonObj.optString("error");
            throw new RuntimeException("Result failed");
        } else {
            success = true;
            parseFiles(jsonObj);
        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes by the caller show up
     * here.
     */
    public UserFiles(ArrayList<File> userFiles) {
        this.userFiles = userFiles;
    }

    /**
     * Needs a "files" array in the response. Each entry's dbid is its position in that array, so
     * the first gets 0. Entries are appended to the existing list, so parsing twice would add them
     * twice.
     */
    protected void parseFiles(JSONObject jsonObject) {
        JSONArray jsonFiles = jsonObject.optJSONArray("files");
        for (int i = 0; i < jsonFiles.length(); i++) {
            File file = new File(jsonFiles.optJSONObject(i));
            file.setDbid(i);
            userFiles.add(file);
        }
    }

    public ArrayList<File> getUserFiles() {
        return userFiles;
    }

    public ArrayList<File> getFiles() {
        return getUserFiles();
    }

    public void setUserFiles(ArrayList<File> userFiles) {
        this.userFiles = userFiles;
    }

    public void setDirectoryId(String directoryId) {
        this.directoryId = directoryId;
    }

    public String getDirectoryId() {
        return directoryId;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    public String getDirectoryName() {
        return directoryName;
    }

    public void setDirectoryPath(String directoryPath) {
        this.directoryPath = directoryPath;
    }

    public String getDirectoryPath() {
        return directoryPath;
    }
}
