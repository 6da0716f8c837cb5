// Stand-in for the Facebook SDK (its AARs do not resolve here): called members only.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject mJson;
	private final FacebookRequestError mError;

	GraphResponse(JSONObject json, FacebookRequestError error) {
		mJson = json;
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}

	public JSONObject getJSONObject() {
		return mJson;
	}
}
