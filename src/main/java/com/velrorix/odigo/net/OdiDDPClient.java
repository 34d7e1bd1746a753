/*
 * Replaces DDPClient's handling of incoming messages. The constructor reads the parent's private
 * connection-state field and listener map through reflection. received() parses each message and
 * handles it by type. "updated", "ready", "nosub" and "result" go to the listener stored under the
 * message's id. "ping" is answered with "pong", and "connected" and "closed" set the connection
 * state. Every parsed message that has a msg field is then passed to observers, which include
 * Meteor. nosub and result listeners are removed after they fire, so each fires at most once.
 */
package com.velrorix.odigo.net;

import com.keysolutions.ddpclient.DDPClient;
import com.keysolutions.ddpclient.DDPListener;

import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OdiDDPClient extends DDPClient
{
	Map<String, DDPListener> msgListeners;
	Field mConnState;

	public OdiDDPClient(String server, Integer port, boolean useSSL) throws URISyntaxException
	{
		super(server, port, useSSL);
		try {
			mConnState =  DDPClient.class.getDeclaredField("mConnState");
			mConnState.setAccessible(true);

			Field mmsgl = DDPClient.class.getDeclaredField("mMsgListeners");
			mmsgl.setAccessible(true);
			// This is the parent's own map, so listeners registered by subscribe and call are
			// found here.
			msgListeners = (Map<String, DDPListener>)mmsgl.get(this);
		} catch (Exception e) {
		}
	}

	@Override
	public void received(String res)
	{
		// Observable notifies only after setChanged, so this must come before notifyObservers.
		setChanged();
		try {
			JSONObject msg = new JSONObject(res);
			String msgType = msg.optString("msg", null);

			// A message without a "msg" field is dropped without notifying observers.
			if (msgType == null) {
				return;
			}

			if (msgType.equals("updated")) {
				JSONArray methods = msg.getJSONArray("methods");
				for (int i = 0; i < methods.length(); i++) {
					String methodId = methods.getString(i);
					DDPListener lsn = msgListeners.get(methodId);

					if (null != lsn) {
						lsn.onUpdated(methodId);
					}
				}
			}
			else if (msgType.equals("ready")) {
				JSONArray subs = msg.getJSONArray("subs");
				for (int i = 0; i < subs.length(); i++) {
					String subId = subs.getString(i);
					DDPListener lsn = msgListeners.get(subId);
					if (null != lsn) {
						lsn.onReady(subId);
					}
				}
			}
			else if (msgType.equals("nosub")) {
				String id = msg.optString("id");
				if (null != id) {
					DDPListener lsn = msgListeners.get(id);
					if (lsn != null) {
						Map<String, Object> fields = new HashMap<>();
						// The value under "zzz" is null when the nosub carries no error object;
						// Meteor treats that as a plain stop.
						fields.put("zzz", msg.optJSONObject("error"));
						lsn.onNoSub(id, fields);
						msgListeners.remove(id);
					}
				}
			}
			else if (msgType.equals("result")) {
				String id = msg.optString("id");
				if (null != id) {
					DDPListener lsn = msgListeners.get(id);
					if (lsn != null) {
						Map<String, Object> m = new HashMap<>();
						m.put("zzz", msg);
						lsn.onResult(m);
						msgListeners.remove(id);
					}
				}
			}
			else if (msgType.equals("connected")) {
				mConnState.set(this, CONNSTATE.Connected);
			}
			else if (msgType.equals("closed")) {
				mConnState.set(this, CONNSTATE.Closed);
			}
			else if (msgType.equals("ping")) {
				String id = msg.optString("id");
				Map<String, Object> m = new HashMap<>();
				m.put("msg", "pong");
				// The pong echoes the ping's id when there is one.
				if (id != null) {
					m.put("id", id);
				}
				send(m);
			}
			else if (msgType.equals("pong")) {
				//noinspection UnusedAssignment
				String id = msg.optString("id");
			}

			// Observers see every parsed message, ping included. Bad JSON or reflection failures
			// are swallowed, and in that case no observer is notified.
			notifyObservers(msg);
		} catch (Exception e) {
		}
	}
}
