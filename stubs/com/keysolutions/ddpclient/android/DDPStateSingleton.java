// Stand-in for android-ddp-client's DDPStateSingleton: one DDP connection on top of java-ddp-client's DDPClient.
package com.keysolutions.ddpclient.android;

import android.content.Context;

import com.keysolutions.ddpclient.DDPClient;
import com.keysolutions.ddpclient.DDPListener;

import java.net.URISyntaxException;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class DDPStateSingleton implements Observer
{
	/**
	 * Login is an ordinary method call made by the subclass, so only "fresh client" and "closed" are
	 * tracked here; the socket state itself is the DDPClient's.
	 */
	public enum DDPSTATE { NotLoggedIn, Closed }

	protected static DDPStateSingleton mInstance;

	protected DDPClient mDDP;
	protected DDPSTATE mDDPState;
	protected boolean mMeteorSsl;
	private String mMeteorHost;
	private Integer mMeteorPort;

	public DDPStateSingleton(Context context, String host, Integer port, boolean ssl)
	{
		mMeteorHost = host;
		mMeteorPort = port;
		mMeteorSsl = ssl;
		createDDPClient();
	}

	/**
	 * DDPClient itself makes the address ws[s]://host:port/websocket.
	 */
	protected void createDDPClient()
	{
		try {
			mDDP = new DDPClient(mMeteorHost, mMeteorPort, mMeteorSsl);
		} catch (URISyntaxException e) {
		}
		mDDP.addObserver(this);
		mDDPState = DDPSTATE.NotLoggedIn;
	}

	public String getServerHostname() {return mMeteorHost;}

	public Integer getServerPort() {return mMeteorPort;}

	public DDPClient getDDP() {return mDDP;}

	public boolean isConnected() {return mDDP != null && mDDP.getState() == DDPClient.CONNSTATE.Connected;}

	/**
	 * A closed client is replaced by a fresh one, so message ids start again for each connection.
	 * DDPClient.connect does nothing while a connection is open or being made.
	 */
	public void connectIfNeeded()
	{
		if (mDDPState == DDPSTATE.Closed) {
			createDDPClient();
		}
		mDDP.connect();
	}

	/**
	 * A null host just closes the connection. Its "closed" reaches the observers now, while closing,
	 * once, and nothing later comes from the old socket. The next connectIfNeeded uses the new host.
	 */
	public void setServer(String host)
	{
		mMeteorHost = host;
		mDDPState = DDPSTATE.Closed;
		mDDP.received("{\"msg\":\"closed\"}");
		mDDP.deleteObserver(this);
		mDDP.disconnect();
	}

	public void call(String method, Object[] params, DDPListener listener) {mDDP.call(method, params, listener);}

	/**
	 * The plain DDPClient sends maps, a subclass's client may send JSONObjects.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		Object msg = data instanceof Map ? ((Map<?, ?>) data).get("msg") : data instanceof JSONObject ? ((JSONObject) data).opt("msg") : null;
		if ("closed".equals(msg) && observable == mDDP) {
			mDDPState = DDPSTATE.Closed;
		}
	}
}
