/*
 * Shows the subscriptions the server reports and offers to restore store purchases. buildView
 * starts qs, which loads products and store purchases, and gets, which fetches the server list,
 * before the binding exists, so applypb and showInfo both cope with a null ui. pbrsn holds one bit
 * per running operation, and the progress bar shows while any bit is set.
 */
package com.velrorix.odigo.frags;

import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.Purchase;
import com.velrorix.odigo.App;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragSubsRestoreBinding;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ui.Frag;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubsRestore extends F<Frag.NoState> {

	   int      pbrsn=0;
	   static final int    RSN_GETAS     =1;
	   static final int    RSN_GETSUBS   =2;
	   static final int    RSN_FAKECHECK =4;
	   static final int    RSN_RESTOR    =8;

               public SubsRestore(){super(32768);}
	   List<Purchase> purchs;
	   boolean anysubs=false;

	FragSubsRestoreBinding ui;


	/**
	 * applypb runs only when the overall busy state flips. Example: with RSN_GETAS and RSN_GETSUBS
	 * both on, pbrsn is 3; clearing one leaves 2 and changes nothing, and clearing the other
	 * reaches 0 and shows the info text.
	 */
	private void doPb(int rsn, boolean on){
		boolean wasb=pbrsn!=0;if(on)pbrsn|= rsn;
								else
									           pbrsn&=~rsn;

		if(wasb!=(pbrsn!=0))applypb();
	}

	private void applypb(){
		if(ui==null)return;

		if(pbrsn!=0){ ui.info.setVisibility(View.GONE);ui.pb  .setVisibility(View.VISIBLE); }
		else        { ui.info.setVisibility(View.VISIBLE);ui.pb  .setVisibility(View.INVISIBLE); }
	}

	private void qs(){
		doPb(RSN_GETAS, true);

		purchs=null;

		App.queryProds((plist)->{

			App.updatePurchases(()->{

				                   purchs=App.getPurchases();
			});

			doPb(RSN_GETAS, false);
		});
	}

	/**
	 * Ignored while any operation is pending or once a subscription is listed. With purchases, a
	 * true status reloads the list through gets; without them, a one-second progress runs with no
	 * request before the alert.
	 */
	private void restore() {if(pbrsn==0 && !anysubs){

		if(purchs!=null && purchs.size()!=0){

			  doPb(RSN_RESTOR, true);
			App.meteor.checkPurchase(purchs,(status)->{

																	   if(status)gets();
																	else          com.velrorix.odigo.uispecial.I.askAlert(R.string.alert_sub_bad);

																	doPb(RSN_RESTOR, false);
			});

		                                    }else{doPb(SubsRestore.RSN_FAKECHECK, true);

			CallProxy.post(1000,()->{                 doPb(SubsRestore.RSN_FAKECHECK,false);

					com.velrorix.odigo.uispecial.I.askAlert(R.string.alert_sub_no);
			});
		}
	}
	}

	/**
	 * Only strings shaped like {"$date":123} are decoded: substring(9, length-1) drops the
	 * 9-character prefix and the closing brace, which leaves 123. Any other string, or a zero, is
	 * returned unchanged, the "---" default included.
	 */
	private static String decdate(String s) {

		long   ms=0;

		if(s.startsWith("{\"$date\":"))ms=Long.parseLong(s.substring(9, s.length()-1));

		if(ms==0)return s;

		// an expiry about 9 years ahead is shown as unlimited
		if(ms-System.currentTimeMillis()>=283824000000L)return App.gets(R.string.subscription_unlim);

		java.text.DateFormat   df=DateFormat.getMediumDateFormat(App.ctx());

		// Non-breaking spaces keep the formatted date on one line.
		return                    df.format(new Date(ms)).replace(' ', '\u00a0');
	}

	/**
	 * Entries are joined with newlines. When no string resource matches the type, the raw type
	 * name is written first.
	 */
	private void decode(StringBuilder msgb, JSONObject sub) {
		String subid=sub.optString("type");
		   int rid=Utils.string2id("subscription_"+subid);
		String exdt=decdate(sub.optString("expiresDate", "---"));

		if(msgb.length()>0)msgb.append('\n');

		if(rid==0)msgb.append(subid);

		msgb.append(Utils.replacer(rid, exdt));
	}


	private void showInfo(JSONArray rslt) {

		// If the view is not built yet, this retries every 100 ms while the screen is on top and
		// otherwise drops the result.
		if(ui==null){
			if(CoreApp.ca().isTop(SubsRestore.class))
				          CallProxy.post(100, ()->showInfo(rslt));
			return;
		}

		if(rslt.length()==0){ ui.info.setText(App.gets(R.string.subscription_no)); }
		else                { anysubs=false;

			StringBuilder msgb=new StringBuilder();

			for(int f=0;f<rslt.length();f++){

				JSONObject    sub=rslt.optJSONObject(f);

				if   (sub!=null){ decode(msgb, sub); anysubs=true; }
			}

			ui.info          .setText      (msgb);
			// anysubs becomes true when any element is an object; that hides the restore button
			// and makes restore ignore clicks.
			ui.restorebutton.setVisibility(anysubs ? View.GONE : View.VISIBLE);
		}
	}

	private void gets(){
		doPb(RSN_GETSUBS, true);

										App.meteor.subsGet((rslt)->{

																	doPb(RSN_GETSUBS, false);

											if(rslt!=null){

												showInfo(rslt);

											}else{
												com.velrorix.odigo.uispecial.I.askAlert(R.string.alert_not_connected);
											}
		});
	}

	@Override
	protected View buildView(LayoutInflater li, ViewGroup parent) {

		App.   hideKeyboard();
		qs       ();
		gets     ();

		ui=FragSubsRestoreBinding.inflate(li, parent, false);

		applypb();

		ui.toolbar.setTitle(App.gets(R.string.subscription_title), true);
		ui.toolbar.initBack(() -> onBackPressed());

		ui.info.setTypeface(Typeface.createFromAsset(App.ctx().getAssets(), "segoesc.ttf"));

		ui.restore.setOnClickListener((v)->restore());

		return ui.getRoot();
	}

	@Override
	public void globalEvent(int code, Object dta) {
		// Re-applies the progress state for events with bit 0x8000 in code and bit 2 in the
		// Integer payload.
		if(((code&0x8000)!=0 && (((Integer)dta)&2)!=0))applypb();
	}
}
