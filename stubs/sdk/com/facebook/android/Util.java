// Stand-in for the old Facebook Android SDK's Util, which no registry serves. parseJson reads a
// Graph reply as the SDK did and throws FacebookError for error replies.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util {

	private Util() {
	}

	public static JSONObject parseJson(String aResponse) throws JSONException, FacebookError {
		if (aResponse.equals("false")) {
			throw new FacebookError("request failed");
		}
		// A delete answers a bare "true".
		if (aResponse.equals("true")) {
			aResponse = "{value : true}";
		}
		JSONObject json = new JSONObject(aResponse);
		if (json.has("error")) {
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		if (json.has("error_code") && json.has("error_msg")) {
			throw new FacebookError(json.getString("error_msg"));
		}
		return json;
	}
}
