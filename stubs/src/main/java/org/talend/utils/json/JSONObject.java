/*
 * Stand-in for the maker's utility library (org.talend.utils), which can't be had here: only the
 * members that the plugin calls, handing on to org.json.
 */
package org.talend.utils.json;

public class JSONObject {

    private final org.json.JSONObject delegate;

    public JSONObject(String source) {
        this(new org.json.JSONObject(source));
    }

    JSONObject(org.json.JSONObject delegate) {
        this.delegate = delegate;
    }

    public JSONArray getJSONArray(String key) {
        return new JSONArray(delegate.getJSONArray(key));
    }

    public String getString(String key) {
        return delegate.getString(key);
    }
}
