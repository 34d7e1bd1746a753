package com.velrorix.odigo.net;

import android.content.Context;
import android.os.Looper;

import com.keysolutions.ddpclient.DDPListener;
import com.keysolutions.ddpclient.android.DDPStateSingleton;
import com.velrorix.odigo.G;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CoreApp;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Observable;

import org.json.JSONObject;

public class Meteor extends DDPStateSingleton
{
	public int tag = G.get().nextTag();

	MeteorCallback callback;
	Bench.Que<Event> events = new Bench.Que<>();
	boolean events_worker;

	public Meteor(Context context, String serverUri)
	{
		super(context, pureUrl(serverUri), purePort(serverUri), pureSSL(serverUri));
		// The library's static instance is pointed at this object; disconnect clears it again.
		mInstance = this;
	}

	private static String pureUrl(String input)
	{
		int custart = input.indexOf("://");
		if (custart < 0) {
			custart = 0;
		} else {
			custart += 3;
		}
		int ndots = input.indexOf(':', custart);
		int nslash = input.indexOf('/', custart);

		if (ndots < 0) {
			ndots = input.length();
		}
		if (nslash < 0) {
			nslash = input.length();
		}

		int endSep = Math.min(ndots, nslash);

		return input.substring(custart, endSep);
	}

	private static Integer purePort(String input)
	{
		int custart = input.indexOf("://");
		if (custart < 0) {
			custart = -3;
		}

		int continue_at = custart+3;

		int ndots = input.indexOf(':', continue_at);
		if (ndots < 0) {
			return pureSSL(input) ? 443 : 80;
		}

		int startSep = ndots+1;

		int nslash = input.indexOf('/', startSep+1);

		int endSep = nslash < 0 ? input.length() : nslash;

		return Integer.parseInt(input.substring(startSep, endSep));
	}

	private static boolean pureSSL(String input)
	{
		return input.startsWith("wss://");
	}

	@Override
	protected void createDDPClient()
	{
		try {
			mDDP = new OdiDDPClient(getServerHostname(), getServerPort(), mMeteorSsl);
		} catch (URISyntaxException e) {
		}
		// Observing the client routes every message that OdiDDPClient notifies into update().
		getDDP().addObserver(this);
		mDDPState = DDPSTATE.NotLoggedIn;
	}

	/**
	 * Holds one data message together with the callback method that will deliver it.
	 */
	static class Event
	{
		String collName;
		String docId;
		JSONObject fields;
		EventJob job;

		Event(String collName, String docId, JSONObject fields, EventJob job)
		{
			this.collName = collName;
			this.docId = docId;
			this.fields = fields;
			this.job = job;
		}

		final void doJob()
		{
			job.doJob(this);
		}
	}

	interface EventJob { void doJob(Event e); }

	private void job_onAdd(Event e)
	{
		callback.onDataAdded(e.collName, e.docId, e.fields);
	}

	private void job_onChanged(Event e)
	{
		callback.onDataChanged(e.collName, e.docId, e.fields);
	}

	private void job_onRemoved(Event e)
	{
		callback.onDataRemoved(e.collName, e.docId);
	}

	/**
	 * Must run on the main thread, or it throws Error. It takes everything queued and clears
	 * events_worker under the lock, then runs the jobs outside it, so events that arrive during
	 * delivery schedule a fresh run.
	 */
	private void worker()
	{
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
			throw new Error();
		}

		Event one = null;
		ArrayList<Event> many = null;

		synchronized(events) {
			if (events.size() == 1) {
				one = events.pop();
			} else {
				many = events.popAll();
			}
			events_worker = false;
		}

		if (one != null) {
			one.doJob();
		}
		if (many != null) {
			for (Event e : many) {
				e.doJob();
			}
		}
	}

	/**
	 * Only the push that finds events_worker false posts a worker. Example: three "added" messages
	 * arriving before the UI thread runs cause one post, and that worker delivers all three in
	 * queue order.
	 */
	private void enqueue(Event e)
	{
		boolean starter = false;

		synchronized(events) {
			events.push(e);
			if (!events_worker) {
				events_worker = true;
				starter = true;
			}
		}

		if (starter) {
			CoreApp.ca().runOnUiThread(this::worker);
		}
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// The library's own state handling runs first, then the message is forwarded.
		super.update(observable, data);

		if (data instanceof JSONObject) {
			try {
				JSONObject j = (JSONObject) data;
				String msg = j.getString("msg");

				if ("added".equals(msg)) {
					enqueue(new Event(j.getString("collection"), j.getString("id"), j.getJSONObject("fields"), this::job_onAdd));
				} else if ("changed".equals(msg)) {
					enqueue(new Event(j.getString("collection"), j.getString("id"), j.getJSONObject("fields"), this::job_onChanged));
				} else if ("removed".equals(msg)) {
					enqueue(new Event(j.getString("collection"), j.getString("id"), null, this::job_onRemoved));
				} else if ("connected".equals(msg)) {
					// Connection and error messages are posted to the UI thread directly, outside
					// the event queue.
					CoreApp.ca().runOnUiThread(() -> callback.onConnect());
				} else if ("closed".equals(msg)) {
					CoreApp.ca().runOnUiThread(() -> callback.onDisconnect());
				} else if ("error".equals(msg)) {
					String errormsg = j.getString("errormsg");
					CoreApp.ca().runOnUiThread(() -> callback.onError(errormsg));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Exactly one callback is allowed; a second call throws Error.
	 */
	public void addCallback(MeteorCallback callback)
	{
		if (this.callback != null) {
			throw new Error("Meteor Callback");
		}
		this.callback = callback;
	}

	public final void connect() {super.connectIfNeeded();}

	public final void disconnect() {super.setServer(null); mInstance = null;}

	public final void unsubscribe(int id) {getDDP().unsubscribe(id);}

	/**
	 * onDone runs only on a result, and it is called directly rather than posted to the UI thread.
	 */
	public final void unsubscribe(int id, Runnable onDone)
	{
		getDDP().unsubscribe(id, new DDPListener() {
			@Override
			public void onNoSub(String arg0, Map<String, Object> arg1) {
			}

			@Override
			public void onResult(Map<String, Object> arg0) {
				if (onDone != null) {
					onDone.run();
				}
			}
		});
	}

	public final int subscribe(String subName) {return subscribe(subName, null, null);}

	public final int subscribe(String subName, Object[] subArgs) {return subscribe(subName, subArgs, null);}

	public interface SubscribeListener
	{
		void onSuccess();
		void onError(String errorType, String reason, String msg);
	}

	/**
	 * Returns the id the library assigns to the subscription.
	 */
	public final int subscribe(String subName, Object[] subArgs, SubscribeListener listener)
	{
		return getDDP().subscribe(subName, subArgs, new DDPListener() {
			@Override
			public void onReady(String subId) {
				if (listener != null) {
					CoreApp.ca().runOnUiThread(() -> listener.onSuccess());
				}
			}

			@Override
			public void onNoSub(String subId, Map<String, Object> error) {
				if (listener != null) {
					// OdiDDPClient stores the nosub error object under "zzz". Without one, the
					// subscription was only stopped, and nothing is reported.
					Object ez = error.get("zzz");
					if (!(ez instanceof JSONObject)) return;
					JSONObject e = (JSONObject)ez;
					String errorType = e.optString("errorType");
					CoreApp.ca().runOnUiThread(() -> listener.onError(errorType, e.optString("reason"), e.optString("message")));
				}
			}
		});
	}

	public interface ResultListener
	{
		void onSuccess(Object result);
		void onError(String errorType, String reason, String msg);
	}

	/**
	 * "zzz" holds the whole result message. An "error" object in it goes to onError with its
	 * errorType, reason and message; otherwise the "result" value, which may be null, goes to
	 * onSuccess.
	 */
	public final void call(String method, Object[] args, ResultListener listener)
	{
		super.call(method, args, new DDPListener() {
			@Override
			public void onResult(Map<String, Object> error) {
				if (listener != null) {
					JSONObject e = (JSONObject)error.get("zzz");
					String msg = e.optString("msg");
					if ("result".equals(msg)) {
						Object eobj = e.opt("error");
						if (eobj instanceof JSONObject) {
							JSONObject eo = (JSONObject)eobj;
							String errorType = eo.optString("errorType");
							String reason = eo.optString("reason");
							String emsg = eo.optString("message");
							CoreApp.ca().runOnUiThread(() -> listener.onError(errorType, reason, emsg));
						} else {
							CoreApp.ca().runOnUiThread(() -> listener.onSuccess(e.opt("result")));
						}
					}
					// For an "error" message, errorType is the literal "error", reason is empty
					// and msg is the errormsg text.
					if ("error".equals(msg)) {
						CoreApp.ca().runOnUiThread(() -> listener.onError(msg, "", e.optString("errormsg")));
					}
				}
			}
		});
	}
}
