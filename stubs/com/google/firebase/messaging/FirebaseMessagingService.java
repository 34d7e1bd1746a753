// Stand-in for Firebase's FirebaseMessagingService: the hooks a subclass overrides; a delivered message is passed to onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service
{
	public void onMessageReceived(RemoteMessage message) {}

	public void onNewToken(String token) {}

	@Override
	public IBinder onBind(Intent intent) {return null;}
}
