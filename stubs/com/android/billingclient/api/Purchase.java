// Stand-in for Play Billing's Purchase: read from the purchase JSON (packageName, productId, purchaseToken, acknowledged).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	private final JSONObject json;
	boolean acknowledged;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		json = new JSONObject(jsonPurchaseInfo);
		acknowledged = json.optBoolean("acknowledged", true);
	}

	public String getPackageName() {return json.optString("packageName");}

	/**
	 * Reads only productId, always as one item; Play Billing also reads a productIds array.
	 */
	public List<String> getProducts() {return Collections.singletonList(json.optString("productId"));}

	public String getPurchaseToken() {return json.optString("purchaseToken");}

	public boolean isAcknowledged() {return acknowledged;}
}
