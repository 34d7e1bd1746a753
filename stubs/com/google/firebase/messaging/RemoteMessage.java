// Stand-in for Firebase's RemoteMessage: a data message built from a Bundle of string values.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage
{
	private final Bundle bundle;

	public RemoteMessage(Bundle bundle) {this.bundle = bundle;}

	public Map<String, String> getData()
	{
		Map<String, String> data = new HashMap<>();
		for (String k : bundle.keySet()) {
			if (bundle.get(k) instanceof String) {
				data.put(k, bundle.getString(k));
			}
		}
		return data;
	}
}
