// Stand-in for the Google Play Billing library's SkuDetails: an item's details, read from its
// JSON.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getTitle() {
        return parsedJson.optString("title");
    }
}
