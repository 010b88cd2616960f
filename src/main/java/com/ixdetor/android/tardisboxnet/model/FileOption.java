/*
 * One row of a folder listing that converts to and from JSON. toString writes every field, id
 * included. The JSONObject constructor reads the fields back through opt getters, so a missing key
 * becomes an empty string, false or 0. compareTo orders rows by name, ignoring case.
 */
package com.ixdetor.android.tardisboxnet.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a local folder listing: a folder, a file or the ".." parent link. Its JSON text
 * (toString) reads back through FileOption(JSONObject).
 */
public class FileOption implements Comparable<FileOption> {

    /**
     * Not final: it is set after construction, either from JSON or through setId, and stays 0
     * until then.
     */
    private int id;
    private final String name;
    private final String data;
    private final String path;
    private final boolean folder;
    private final boolean parent;
    private final long size;

    public FileOption(String name, String data, String path, boolean folder, boolean parent) {
        // Entries made without a size get 0.
        this(name, data, path, folder, parent, 0);
    }

    public FileOption(String name, String data, String path, boolean folder, boolean parent, long size) {
        this.name = name;
        this.data = data;
        this.path = path;
        this.folder = folder;
        this.parent = parent;
        this.size = size;
    }

    public FileOption(JSONObject o) {
        this(o.optString("name"), o.optString("data"), o.optString("path"), o.optBoolean("folder"),
                o.optBoolean("parent"), o.optLong("size"));
        // The chained constructor does not take an id, so it is read here; an absent key gives 0.
        id = o.optInt("id");
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isParent() {
        return parent;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int compareTo(FileOption o) {
        // Case-insensitive comparison by name; a row whose own name is null sorts before whatever
        // it is compared with.
        return name == null ? -1 : name.toLowerCase().compareTo(o.getName().toLowerCase());
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("id", id).put("name", name).put("data", data).put("path", path)
                    .put("folder", folder).put("parent", parent).put("size", size).toString();
        } catch (JSONException e) {
            // put throws the checked JSONException; if it does, the row is written as an empty
            // object, which reads back with all default values.
            return "{}";
        }
    }
}
