/* Stand-in for the Facebook SDK's Graph API response: the answered object. */
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    private final JSONObject mJSONObject;

    GraphResponse(JSONObject object) {
        mJSONObject = object;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }
}
