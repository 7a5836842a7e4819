/*
 * Stand-in for the maker's utility library (org.talend.utils), which can't be had here: only the
 * members that the plugin calls, handing on to org.json.
 */
package org.talend.utils.json;

public class JSONArray {

    private final org.json.JSONArray delegate;

    JSONArray(org.json.JSONArray delegate) {
        this.delegate = delegate;
    }

    public int length() {
        return delegate.length();
    }

    public JSONObject getJSONObject(int index) {
        return new JSONObject(delegate.getJSONObject(index));
    }
}
