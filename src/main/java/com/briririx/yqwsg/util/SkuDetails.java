/*
 * Reads the SKU and the formatted price from one product's details JSON string.
 */
package com.briririx.yqwsg.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A product's details from the billing service's JSON: its SKU and formatted price. */
public class SkuDetails {
	private final String mSku;
	private final String mPrice;

	public SkuDetails(String json) throws JSONException {
		JSONObject details = new JSONObject(json);
		mSku = details.getString("productId");
		// productId is required, but a missing price yields an empty string rather than an
		// exception.
		mPrice = details.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
