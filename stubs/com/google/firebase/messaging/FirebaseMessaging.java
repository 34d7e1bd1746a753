// Stand-in for Firebase Messaging's token source: no Play services, so the token is made here and kept in the app's prefs.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging
{
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {return INSTANCE;}

	/**
	 * The same token every time until the app's data is wiped.
	 */
	public Task<String> getToken()
	{
		SharedPreferences p = ActivityThread.currentApplication().getSharedPreferences("fcm_stand_in", 0);
		String token = p.getString("token", null);
		if (token == null) {
			token = UUID.randomUUID().toString();
			p.edit().putString("token", token).apply();
		}
		return Tasks.forResult(token);
	}
}
