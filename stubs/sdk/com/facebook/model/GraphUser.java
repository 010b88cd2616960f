// Stand-in for the Facebook SDK's GraphUser (sign-in service; not rebuilt): the signed-in
// account's id, name and fields.
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

public class GraphUser {
    private final String id;
    private final String name;
    private final Map<String, Object> map = new HashMap<String, Object>();

    public GraphUser(String id, String name, String email) {
        this.id = id;
        this.name = name;
        map.put("id", id);
        map.put("name", name);
        if (email != null) map.put("email", email);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> asMap() {
        return map;
    }
}
