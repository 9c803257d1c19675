/*
 * Keeps request parameters in two parallel lists, keys and values, whose indices must stay
 * aligned; each key appears once and keeps the position where it was first added.
 */
package com.normetor.sdk.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters, kept in the order they were added.
 */
public class Parameters {

    private List<String> keys = new ArrayList<String>();

    private List<String> values = new ArrayList<String>();

    public void add(String key, String value) {
        // A repeated key overwrites in place: add("a","1") then add("a","2") leaves size 1 with
        // value "2".
        int loc = keys.indexOf(key);
        if (loc >= 0) {
            values.set(loc, value);
        } else {
            keys.add(key);
            values.add(value);
        }
    }

    public void add(String key, int value) {
        add(key, String.valueOf(value));
    }

    public void add(String key, double value) {
        add(key, String.valueOf(value));
    }

    public int size() {
        return keys.size();
    }

    public String getKey(int location) {
        return keys.get(location);
    }

    public String getValue(String key) {
        int loc = keys.indexOf(key);
        return loc >= 0 ? values.get(loc) : null;
    }

}
