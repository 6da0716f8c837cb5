// Stand-in for the Facebook SDK (its AARs do not resolve here): called members only.
// Answers the path "me" with the id and name of the token's user.
package com.facebook;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
	private final AccessToken mToken;
	private final String mGraphPath;

	public GraphRequest(AccessToken accessToken, String graphPath) {
		mToken = accessToken;
		mGraphPath = graphPath;
	}

	public GraphResponse executeAndWait() {
		// Any other path, or no token, gets an error response, and no Graph API call is ever made.
		if (mToken == null || !"me".equals(mGraphPath))
			return new GraphResponse(null, new FacebookRequestError());
		try {
			return new GraphResponse(new JSONObject().put("id", mToken.userId).put("name", mToken.userName), null);
		} catch (JSONException e) {
			return new GraphResponse(null, new FacebookRequestError());
		}
	}
}
