// Stand-in for the Swrve analytics SDK's resource manager (not served): the user's resources as
// cached on the device, one JSON object of attributes for each resource id; an attribute that is
// not there gives the caller's default.
package com.swrve.sdk;

import org.json.JSONObject;

public class SwrveResourceManager {
    private final JSONObject resources;

    SwrveResourceManager(JSONObject resources) {
        this.resources = resources;
    }

    private JSONObject resource(String resourceId) {
        JSONObject resource = resources.optJSONObject(resourceId);
        return resource != null ? resource : new JSONObject();
    }

    public String getAttributeAsString(String resourceId, String attributeId, String defaultValue) {
        return resource(resourceId).optString(attributeId, defaultValue);
    }

    public int getAttributeAsInt(String resourceId, String attributeId, int defaultValue) {
        return resource(resourceId).optInt(attributeId, defaultValue);
    }

    public float getAttributeAsFloat(String resourceId, String attributeId, float defaultValue) {
        return (float) resource(resourceId).optDouble(attributeId, defaultValue);
    }

    public boolean getAttributeAsBoolean(String resourceId, String attributeId, boolean defaultValue) {
        return resource(resourceId).optBoolean(attributeId, defaultValue);
    }
}
