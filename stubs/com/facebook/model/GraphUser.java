/*
 * Plain stand-in for the Facebook sign-in service's GraphUser: the user a me request returns.
 */
package com.facebook.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A class here, while in the Facebook SDK GraphUser is an interface over a GraphObject.
 */
public class GraphUser {

    private final Map<String, Object> map = new HashMap<String, Object>();

    /**
     * @param email the user's email, or null when the user shares none
     */
    public GraphUser(String id, String name, String email) {
        map.put("id", id);
        map.put("name", name);
        if (email != null) {
            map.put("email", email);
        }
    }

    public String getId() {
        return (String) map.get("id");
    }

    public String getName() {
        return (String) map.get("name");
    }

    /** @return the user's Graph fields by name */
    public Map<String, Object> asMap() {
        return map;
    }

    @Override
    public String toString() {
        return "GraphUser" + map;
    }
}
