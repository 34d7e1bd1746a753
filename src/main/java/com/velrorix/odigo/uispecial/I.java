/*
 * Static helpers that build and show the app's modal UI: plain alerts, yes/no and multi-choice
 * menus, gender and age prompts, a star-rating prompt, dislike, delete and abuse-report menus, a
 * QR scanner and a few navigation shortcuts. Every alert path ends in the six-argument askAlert,
 * which builds a rounded box inside an AlertBase and wires its single button. Menus are built
 * through BMenu.build, then items are added, a title is set and showForCenter is called last.
 * Several prompts return early unless G.get().once accepts their bit, and they release that bit
 * with clrBit in the callback given to BMenu.build. The dislike and abuse menus keep their radio
 * choice and typed text in a Bundle, so they can be rebuilt after a detour through the BigText
 * fragment.
 */
package com.velrorix.odigo.uispecial;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrorix.odigo.App;
import com.velrorix.odigo.Data;
import com.velrorix.odigo.FBALog;
import com.velrorix.odigo.G;
import com.velrorix.odigo.R;
import com.velrorix.odigo.RuntimeStorage;
import com.velrorix.odigo.ctls.RangeSeekBar;
import com.velrorix.odigo.frags.BigText;
import com.velrorix.odigo.frags.Feedback;
import com.velrorix.odigo.frags.Subscribe;
import com.velrorix.odigo.tools.Utils;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.CoreActivity;
import com.velrorix.toolkit.ui.Helpers;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class I
{
	/**
	 * Turns an error code into text through Bench.desqbr and shows nothing if that text is empty.
	 * If the text names a string resource (Utils.string2id is non-zero), that resource is shown
	 * without sound. Otherwise the text itself is shown with the error sound. In both cases
	 * onDismiss runs whether the alert closes by its button or any other way.
	 */
	public static void showError(String errorCode,
		Runnable onDismiss)
		{
		String localized=Bench.desqbr(errorCode);
		if(localized.isEmpty())return;
		int id=Utils.string2id(localized);
		if(id!=0)
			{
			I.askAlert(id,onDismiss);
			return;
			}
		I.askAlert(localized,null,onDismiss,onDismiss,true);
		}

	/**
	 * Shows the default VIP-only message with no callback, so pressing the button opens the
	 * subscribe screen at once.
	 */
	public static void forvipAlert()
		{
		I.forvipAlert(null);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void forvipAlert(Interfaces.IntReturn onVip)
		{
		I.forvipAlert(R.string.alert_only_for_vip,onVip);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void forvipAlert(int resMessage,Interfaces.IntReturn onVip)
		{
		// The button asks onVip for a delay. Zero, or a missing callback, opens the subscribe
		// screen at once. Any other value is handed to CallProxy.post as the delay before getvip
		// runs. This alert plays the error sound.
		askAlert(App.gets(resMessage),App.gets(R.string.alert_only_for_vip_button),()->{
			int vipShowIn=0;
			if(onVip!=null)vipShowIn=onVip.action();
			if(vipShowIn==0)
				getvip();
			else
				CallProxy.post(vipShowIn,()->getvip());
			},null,true);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void askAlert(int message,String button)
		{
		// Utils.replacer fills the message resource with the given text. The alert itself gets a
		// null label, so it shows the default close label and plays no sound.
		askAlert(Utils.replacer(message,button),null,null,null,false);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void askAlert(int message)
		{
		// Only the message ids listed here play the error sound; any other resource is shown
		// silently.
		switch(message)
			{
			case R.string.alert_sub_no:
			case R.string.alert_sub_bad:
			case R.string.main_alert_not_reg:
			case R.string.trans_alert_same_lang:
			case R.string.trans_alert_wrong_lang:
			case R.string.alert_unknown_error:
			case R.string.import_bad_qr:
			case R.string.alert_not_connected:
			case R.string.alert_login_error:
			case R.string.alert_login_dublicate:
			case R.string.avatars_upload_error:
			case R.string.feedback_send_error:
			case R.string.dialog_hidden_link_alert:
			case R.string.main_alert_disable_geo_text:
			case R.string.main_alert_cant_search_geo:
				askAlert(App.gets(message),null,null,null,true);
				return;
			default:
				askAlert(App.gets(message),null,null,null,false);
			}
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void askAlert(int message,Runnable onDismiss)
		{
		// The same runnable is both the okay and the dismiss handler, and the button path clears
		// the dismiss listener, so it runs once whichever way the alert closes.
		askAlert(App.gets(message),null,onDismiss,onDismiss,false);
		}

	/**
	 * Plays the error sound first when sound is set, then builds the alert with no custom field
	 * and slot 0.
	 */
	public static void askAlert(CharSequence message,String button,Runnable onOkay,Runnable onDismiss,boolean sound)
		{
		if(sound)RuntimeStorage.playSound(R.raw.error);
		askAlert(message,button,onOkay,onDismiss,null,0);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void askAlert(CharSequence message,String button,Runnable onOkay,Runnable onDismiss,
		customfield cf,final int customSlot)
		{
		// The alert is created before its views so that a custom field can be handed its dismiss
		// method while the layout is being built.
		final AlertBase dalertw=new AlertBase(true,customSlot);

		RelativeLayout rlBox=new RelativeLayout(CoreApp.ca());
		LinearLayout llBox=new LinearLayout(CoreApp.ca());
		llBox.setOrientation(LinearLayout.VERTICAL);
		llBox.setGravity(Gravity.CENTER);
		llBox.setBackground(App.getResDrawable(R.drawable.shape_white_r2));

		TextView tvText=new TextView(CoreApp.ca());
		tvText.setGravity(Gravity.CENTER);
		tvText.setText(message);
		LinearLayout.LayoutParams lpText=new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		lpText.topMargin=Consts.dp10;
		lpText.bottomMargin=Consts.dp10;
		lpText.leftMargin=Consts.dp20;
		lpText.rightMargin=Consts.dp20;
		llBox.addView(tvText,lpText);

		// The custom view goes under the message and receives dalertw::dismiss, so it can close
		// the alert itself.
		if(cf!=null)llBox.addView(cf.getCustom(CoreApp.ca(),dalertw::dismiss));

		// A null label falls back to the localized close label.
		if(button==null)button=App.gets(R.string.alert_button_close);

		TextView tvButton=null;
		if(button!=null)
			{
			tvButton=new TextView(CoreApp.ca());
			tvButton.setBackground(App.getResDrawable(R.drawable.shape_yellow_r2));
			tvButton.setGravity(Gravity.CENTER);
			tvButton.setTextSize(16);
			tvButton.setTextColor(0xFFFFFFFF);
			tvButton.setText(button);
			LinearLayout.LayoutParams lpButton=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,Consts.dp48);
			llBox.addView(tvButton,lpButton);
			}

		// The box fills the width less dp48 on each side and sits dp48/2 below the top of the
		// outer RelativeLayout.
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(
			LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		rlp.topMargin=Consts.dp48/2;
		rlp.leftMargin=Consts.dp48;
		rlp.rightMargin=rlp.leftMargin;
		rlBox.addView(llBox,rlp);

		dalertw.setView(rlBox);
		// The listener is set before show, so it covers every dismissal except the button path
		// below, which removes it.
		dalertw.setOnDismissListener(onDismiss);
		dalertw.show();

		// Copied into a final local because tvButton is assigned twice above, and a lambda can
		// only capture effectively final variables.
		final TextView xtvButton=tvButton;

		// The click runs onOkay first and then clears the dismiss listener before dismissing, so
		// onDismiss does not also run after a button press.
		if(xtvButton!=null)
			xtvButton.setOnClickListener((v)->
				{
				if(onOkay!=null)onOkay.run();
				dalertw.setOnDismissListener(null);
				dalertw.dismiss();
				});
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void ask(String title,Runnable onOkay)
		{
		// Passes 0 as onceBit to the guarded overload.
		ask(0,title,onOkay);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void ask(int onceBit,String title,Runnable onOkay)
		{
		// Shows nothing when G.get().once(onceBit) is false. The callback given to BMenu.build
		// clears the same bit with clrBit.
		if(!G.get().once(onceBit))return;

		BMenu m=BMenu.build((v)->G.get().clrBit(onceBit));

		// Yes only runs onOkay and does not hide the menu itself. No hides the menu with no
		// follow-up action.
		m.addItem(App.gets(R.string.system_dialog_yes),App.getResColor(R.color.commonbutton),()->onOkay.run());
		m.addItem(App.gets(R.string.system_dialog_no),App.getResColor(R.color.commonbutton),()->m.hide(null));
		m.setTitle(title);
		m.showForCenter();
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void ask(String title,String yes,Runnable onY,String no,Runnable onN)
		{
		BMenu m=BMenu.build((v)->{});

		m.addItem(yes,App.getResColor(R.color.commonbutton),()->onY.run());
		// No hides the menu and passes onN to hide, while yes calls onY directly without hiding.
		m.addItem(no,App.getResColor(R.color.commonbutton),()->m.hide(onN));
		m.setTitle(title);
		m.showForCenter();
		}

	//--------------------------------------------------------------------------------------------------------------//
	private static void ask_multi(String title,String canel,Object... v)
		{
		BMenu m=BMenu.build((vv)->{});

		// v alternates a String label and a Runnable, read two at a time. An odd count or wrong
		// types therefore throw an index or cast exception. For example, ask2 passes b1,r1,b2,r2,
		// which gives two items, followed by the cancel item.
		for(int i=0;i<v.length;i+=2)
			m.addItem((String)v[i],App.getResColor(R.color.commonbutton),(Runnable)v[i+1]);

		m.addItem(canel,App.getResColor(R.color.commonbutton),()->m.hide(null));
		m.setTitle(title);
		m.showForCenter();
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void ask1(String title,String canel,String b1,Runnable r1)
		{
		// Like ask2 and ask3, this forwards its label/action pairs in order to ask_multi, which
		// adds the cancel entry after them.
		ask_multi(title,canel,b1,r1);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void ask2(String title,String canel,String b1,Runnable r1,String b2,Runnable r2)
		{
		ask_multi(title,canel,b1,r1,b2,r2);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void ask3(String title,String canel,String b1,Runnable r1,String b2,Runnable r2,String b3,Runnable r3)
		{
		ask_multi(title,canel,b1,r1,b2,r2,b3,r3);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void anmstars(ScaleButton stars[],int max)
		{
		// Fills stars 0 through max and empties those above max; max must be below stars.length. A
		// non-null tag marks a star as filled, so only stars whose state changes get a posted
		// image change. Changes are staggered by 10 per star: filling runs upward from the first
		// star and emptying runs downward from the last. For example, with all five filled and
		// max=1, stars 4, 3 and 2 empty at delays 0, 10 and 20.
		int at=0;
		for(int i=0;i<=max;i++)
			{
			if(stars[i].getTag()!=null)continue;
			final ScaleButton ui=stars[i];
			CallProxy.post(at,()->ui.changeImage(App.getResDrawable(R.drawable.ic_star1)));
			at+=10;
			// The tag changes immediately, before the posted image swap runs, so a quick second
			// call already sees the new state.
			stars[i].setTag(new Object());
			}
		at=0;
		for(int i=stars.length-1;i>max;i--)
			{
			if(stars[i].getTag()==null)continue;
			final ScaleButton ui=stars[i];
			CallProxy.post(at,()->ui.changeImage(App.getResDrawable(R.drawable.ic_star0)));
			at+=10;
			stars[i].setTag(null);
			}
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void noGender(Runnable onfinish)
		{
		//once-bit of the gender dialog
		if(!G.get().once(65536))return;

		// gset is set when a gender is chosen. The close callback runs onfinish only while gset is
		// still false, that is, when the menu closes without a choice.
		Interfaces.FloatingBool gset=new Interfaces.FloatingBool();

		BMenu m=BMenu.build((v)->
		{
		G.get().clrBit(65536);
		if(!gset.v)onfinish.run();
		});

		// Two-button item: the first action stores gender 1 and the second gender 2. Each then
		// saves settings, sends profile info with argument 1 and hides the menu.
		m.addItem(App.gets(R.string.dialog_set_im_a_man),App.gets(R.string.dialog_set_im_a_woman),()->
			{
			gset.v=true;
			App.settings.my_gender=1;
			App.saveSettings();
			App.meteor.sendProfileInfo(1);
			m.hide(null);
			},()->
			{
			gset.v=true;
			App.settings.my_gender=2;
			App.saveSettings();
			App.meteor.sendProfileInfo(1);
			m.hide(null);
			});

		// Cancel leaves gset false, so the close callback will run onfinish.
		m.addItem(App.gets(R.string.friend_dialog_cancel),App.getResColor(R.color.commonbutton),()->m.hide(null));

		m.setTitle(App.gets(R.string.main_alert_disable_gender_text));
		m.showForCenter();
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void setAgeTextinfo(TextView tvAge,String pretext)
		{
		// Equal bounds mean a single age: 0 shows the placeholder in the hline colour, and any
		// other value shows pretext plus that age in white. Different bounds show a range, so 20
		// and 30 go to Utils.makeYears(20,30).
		if(App.settings.my_age_0==App.settings.my_age_1)
			{
			if(App.settings.my_age_0==0)
				{
				tvAge.setText(R.string.profile_placeholder_no);
				tvAge.setTextColor(App.getResColor(R.color.hline));
				return;
				}
			tvAge.setText(pretext+Utils.makeYears(App.settings.my_age_0));
			tvAge.setTextColor(0xFFFFFFFF);
			return;
			}
		tvAge.setText(pretext+Utils.makeYears(App.settings.my_age_0,App.settings.my_age_1));
		tvAge.setTextColor(0xFFFFFFFF);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void noAge(Runnable onY,Runnable onN)
		{
		//once-bit of the age dialog
		if(!G.get().once(131072))return;

		// gset marks that the slider was moved; Save stores nothing until it is set. If it is
		// still false when the close callback runs, onN is called.
		Interfaces.FloatingBool gset=new Interfaces.FloatingBool();
		// a0 and a1 are the lower and upper ages on display, both starting at 18.
		Interfaces.FloatingInt a0=new Interfaces.FloatingInt(18);
		Interfaces.FloatingInt a1=new Interfaces.FloatingInt(18);

		BMenu m=BMenu.build((v)->
		{
		G.get().clrBit(131072);
		if(!gset.v)onN.run();
		});

		BMenu.AMenuItem ai=m.addItem(R.layout.age_selector);
		TextView tvAge=ai.v.findViewById(R.id.age);
		RangeSeekBar rsb=ai.v.findViewById(R.id.agesb);
		rsb.setNotifyWhileDragging(true);
		// maxdelta 0 with both thumbs at 18 matches the unchecked range box set just below.
		rsb.maxdelta=0;
		rsb.setSelectedMinValue(18);
		rsb.setSelectedMaxValue(18);
		Interfaces.FloatingBool range=new Interfaces.FloatingBool(false);
		SmoothCheckBox restrict=ai.v.findViewById(R.id.agerange);

		//shows the selected ages without storing them in the settings
		Runnable updateab=()->
			{
			// The real settings are swapped in only for the call to setAgeTextinfo and restored
			// right after, so that formatter can be reused with a0 and a1.
			int save0=App.settings.my_age_0;
			int save1=App.settings.my_age_1;
			App.settings.my_age_0=a0.v;
			App.settings.my_age_1=a1.v;
			setAgeTextinfo(tvAge,App.gets(R.string.dialog_set_age_iam)+" ");
			App.settings.my_age_0=save0;
			App.settings.my_age_1=save1;
			};

		restrict.setChecked(false,false);
		restrict.setParentHandler((cb)->
			{
			// Each click flips range. Turning it off collapses a1 onto a0 with one thumb. Turning
			// it on adds a second thumb with a1 = a0+10 capped at 99, so a0=92 gives 99. Toggling
			// does not set gset, so Save still needs a slider move.
			range.v^=true;
			cb.setChecked(range.v,true);
			if(!range.v)
				{
				a1.v=a0.v;
				rsb.singleThumb(true);
				rsb.maxdelta=0;
				rsb.setSelectedMinValue(a0.v);
				rsb.setSelectedMaxValue(a0.v);
				}
			else
				{
				rsb.singleThumb(false);
				rsb.maxdelta=10;
				a1.v=a0.v+10;
				if(a1.v>99)a1.v=99;
				rsb.setSelectedMinValue(a0.v);
				rsb.setSelectedMaxValue(a1.v);
				}
			updateab.run();
			});

		rsb.setOnRangeSeekBarChangeListener((bar,minValue,maxValue)->
			{
			// Any slider move marks the ages as chosen and copies both bounds before refreshing
			// the label.
			gset.v=true;
			a0.v=(int)minValue;
			a1.v=(int)maxValue;
			updateab.run();
			});

		updateab.run();

		// The item's action is null and a click listener is set on the returned item instead. Taps
		// before any slider move do nothing. On save it marks settings dirty rather than saving,
		// sends profile info with argument 2 and hides with onY.
		m.addItem(App.gets(R.string.button_save),App.getResColor(R.color.commonbutton),null).setOnClickListener((ui)->
			{
			if(!gset.v)return;
			App.settings.my_age_0=a0.v;
			App.settings.my_age_1=a1.v;
			App.settings_dirty=true;
			App.meteor.sendProfileInfo(2);
			m.hide(onY);
			});

		m.addItem(App.gets(R.string.friend_dialog_cancel),App.getResColor(R.color.commonbutton),()->
			{
			// Clearing gset means the close callback will run onN even if the slider was moved.
			gset.v=false;
			m.hide(null);
			});

		m.setTitle(App.gets(R.string.main_alert_disable_age_text));
		m.showForCenter();
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void askRate()
		{
		//once-bit of the rate dialog
		if(!G.get().once(262144))return;

		// llBox holds the five stars, and its tag carries the current star count, which the okay
		// handler reads.
		LinearLayout llBox=new LinearLayout(CoreApp.ca());
		llBox.setOrientation(LinearLayout.HORIZONTAL);
		llBox.setGravity(Gravity.CENTER);
		llBox.setPadding(Consts.dp5,Consts.dp5,Consts.dp5,Consts.dp5);

		// Captures the time the alert opened. The dismiss handler raises sclim only if the alert
		// stayed open more than 2000 elapsedRealtime milliseconds.
		long ts=SystemClock.elapsedRealtime();
		askAlert(Utils.makeAlertText(R.string.alert_review_title,R.string.alert_review_text),
			App.gets(R.string.alert_review_button),()->
			{
			G.get().clrBit(262144);
			int stars=(Integer)llBox.getTag();
			// Four or five stars set sclim to 1000000 and open the app rating. Fewer stars reset
			// searchcount, add 5 to sclim capped at 30 and open Feedback with the count; sclim 28
			// with 2 stars becomes 30. The dismiss handler does not run on this path because
			// askAlert clears it first.
			if(stars>=4)
				{
				App.settings.sclim=1000000;
				App.saveSettings();
				Helpers.rateApp();
				}
			else
				{
				App.settings.searchcount=0;
				App.settings.sclim+=5;
				if(App.settings.sclim>30)App.settings.sclim=30;
				App.saveSettings();
				CoreApp.ca().toFrag(Feedback.class,stars);
				}
			},()->
			{
			// Closing without the button resets searchcount and clamps sclim to 30. A close within
			// two seconds adds nothing to sclim.
			long ts2=SystemClock.elapsedRealtime();
			App.settings.searchcount=0;
			if(ts2-ts>2000)App.settings.sclim+=5;
			if(App.settings.sclim>30)App.settings.sclim=30;
			App.saveSettings();
			G.get().clrBit(262144);
			},(ccc,onOkay)->
			{
			// The custom field builds the stars. All five start filled and tagged, matching the
			// default count of 5. Tapping star i stores i+1 and animates through anmstars.
			ScaleButton stars[]=new ScaleButton[5];
			llBox.setTag(new Integer(5));
			for(int i=0;i<5;i++)
				{
				stars[i]=new ScaleButton(ccc);
				stars[i].changeImage(App.getResDrawable(R.drawable.ic_star1));
				stars[i].setTag(new Object());
				llBox.addView(stars[i],new LinearLayout.LayoutParams(Consts.dp40,Consts.dp40,1.f));
				int xi=i;
				ScaleButton.setAction(stars[i],()->
					{
					llBox.setTag(new Integer(xi+1));
					anmstars(stars,xi);
					});
				}
			return llBox;
			},3000);
		}

	/**
	 * Turns the first RadioButton child of each listed row into one radio group in which the row,
	 * not the button, takes the click. The chosen index is kept in cur and under key "x" of
	 * savedState, so a rebuilt menu reopens on the same choice.
	 */
	private static class RadioSelector
		{
		Bundle savedState;
		Interfaces.IntResult onselect;
		int cur=0;

		RadioSelector(View parentView,boolean paint,Bundle ss,int... ids)
			{
			this.savedState=ss;
			if(savedState==null)savedState=new Bundle();
			// A null bundle is replaced with an empty one, so cur then starts at 0.
			cur=savedState.getInt("x",0);
			EditText etReason=parentView.findViewById(R.id.reason);

			ColorStateList sl=null;
			// With paint set, checked buttons are tinted white and unchecked ones hline. The same
			// list tints the reason field's background when the layout has one.
			if(paint)
				{
				int[][] states=new int[][]{new int[]{android.R.attr.state_checked},new int[]{}};
				int colors[]=new int[]{0xFFFFFFFF,App.getResColor(R.color.hline)};
				sl=new ColorStateList(states,colors);
				if(etReason!=null)
					{
					etReason.setHintTextColor(colors[1]);
					etReason.setTextColor(App.getResColor(R.color.textgray2));
					etReason.setBackgroundTintList(sl);
					}
				}

			for(int i=0;i<ids.length;i++)
				{
				ViewGroup vg=parentView.findViewById(ids[i]);
				RadioButton rb=(RadioButton)vg.getChildAt(0);
				rb.setClickable(false);
				rb.setChecked(cur==i);
				if(sl!=null)rb.setButtonTintList(sl);
				int xi=i;
				// A row click stores its index, rechecks every row so only that one stays checked,
				// hides the keyboard, updates cur and then calls onselect if it is set.
				vg.setOnClickListener((vv)->
					{
					savedState.putInt("x",xi);
					for(int j=0;j<ids.length;j++)
						((RadioButton)((ViewGroup)parentView.findViewById(ids[j])).getChildAt(0)).setChecked(j==xi);
					App.hideKeyboard(etReason);
					cur=xi;
					if(onselect!=null)onselect.rslt(xi);
					});
				}
			}

		/**
		 * Builds a bundle that makes a new RadioSelector start at index c.
		 */
		public static Bundle makeCur(int c)
			{
			Bundle b=new Bundle();
			b.putInt("x",c);
			return b;
			}
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void showDislikeMenu(String fid,Runnable onleave,Bundle ss)
		{
		BMenu m=BMenu.build((v)->{});

		// ss carries state from an earlier showing, with "x" holding the radio choice and "t" the
		// reason text. It is null on a first showing.
		String reasonText=ss!=null?ss.getString("t",""):"";

		BMenu.AMenuItem ai=m.addItem(R.layout.dislike_reason);

		RadioSelector rs=new RadioSelector(ai.v,false,ss,R.id.v1,R.id.v2,R.id.v3);

		EditText etReason=ai.v.findViewById(R.id.reason);
		View rclk=ai.v.findViewById(R.id.rclk);

		etReason.setText(reasonText);
		// Tapping the reason area closes this menu and opens BigText with the current text and
		// 120. put() keeps the new text only for end button 2; for button 1 or 2 it reopens this
		// menu after a 200 delay with the same bundle.
		rclk.setOnClickListener((ccc)->
			{
			String now=etReason.getText().toString();
			m.die();
			CoreActivity ca=CoreApp.ca();
			int over=120;
			BigText.Params p=new BigText.Params(R.string.friend_dialog_abuse_details,now,over)
				{
				public void put(String newtext,int endbutton)
					{
					if(endbutton==2)rs.savedState.putString("t",newtext);
					if(endbutton==1||endbutton==2)
						CallProxy.post(200,()->showDislikeMenu(fid,onleave,rs.savedState));
					}
				};
			ca.toFrag(BigText.class,p);
			});

		m.addItem(App.gets(R.string.friend_dialog_delete_block),App.getResColor(R.color.commonbutton),()->
			{
			// Index 1 maps to crud, 2 to jerk, and 0 or any other value to spam.
			String reason="spam";
			if(rs.cur==2)
				reason="jerk";
			else if(rs.cur==1)
				reason="crud";
			// The loop walks backward so that deleteCharAt never shifts characters not yet
			// visited. It keeps letters, digits, space and _ , . ! ? ( ) : and drops everything
			// else, so "bad #spam!!" becomes "bad spam!!". The result is then cut to 120
			// characters.
			StringBuilder sb=new StringBuilder(etReason.getText().toString());
			//NOT: remove punct
			for(int i=sb.length()-1;i>=0;i--)
				if(!Character.isAlphabetic(sb.charAt(i))&&
				   !Character.isDigit(sb.charAt(i))&&
				   sb.charAt(i)!=' '&&
				   sb.charAt(i)!='_'&&
				   sb.charAt(i)!=','&&
				   sb.charAt(i)!='.'&&
				   sb.charAt(i)!='!'&&
				   sb.charAt(i)!='?'&&
				   sb.charAt(i)!=')'&&
				   sb.charAt(i)!=':'&&
				   sb.charAt(i)!='(')
					sb.deleteCharAt(i);
			int over=120;
			if(sb.length()>over)sb.setLength(over);
			App.meteor.dislikeFriend(fid,reason,sb.toString());
			onleave.run();
			});
		m.addItem(App.gets(R.string.friend_dialog_cancel),App.getResColor(R.color.commonbutton),()->m.hide(null));
		// The second argument is true only on a first showing, when ss is null.
		m.showForCenter(Consts.dp60,ss==null);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void doDelete(Data.Friend f,Runnable onleave)
		{
		// A friend already marked deleted only gets a yes/no confirmation, which removes them with
		// the ignore flag false.
		if(f.isDeleted())
			{
			ask(App.gets(R.string.system_dialog_del_friend)+"\n"+f.login,()->
				{
				App.meteor.delFriend(f.fid,false);
				onleave.run();
				});
			return;
			}

		BMenu m=BMenu.build((v)->{});

		// ignore mirrors the checkbox and is read when like or delete is pressed.
		Interfaces.FloatingBool ignore=new Interfaces.FloatingBool();

		// Likable friends first get a rate row. Like sends likeFriend with the ignore flag and
		// then leaves; dislike opens the dislike menu with no saved state.
		if(f.isLikable())
			{
			m.addItem(App.gets(R.string.friend_dialog_rate));
			m.addItem(R.drawable.ic_like,R.drawable.ic_dislike,()->
				{
				App.meteor.likeFriend(f.fid,true,ignore.v);
				onleave.run();
				},()->showDislikeMenu(f.fid,onleave,null));
			}

		m.addItem(App.gets(R.string.friend_dialog_ignore_checkbox),(box,b)->ignore.v=b);
		// Only the label depends on likability; both labels call delFriend with the checkbox
		// value.
		m.addItem(App.gets(f.isLikable()?R.string.friend_dialog_just_del:R.string.friend_dialog_delete),
			App.getResColor(R.color.commonbutton),()->
			{
			App.meteor.delFriend(f.fid,ignore.v);
			onleave.run();
			});
		m.addItem(App.gets(R.string.friend_dialog_cancel),App.getResColor(R.color.commonbutton),()->m.hide(null));
		m.setTitle(App.gets(R.string.friend_dialog_delete_title)+"\n"+f.login);
		m.showForCenter();
		}

	public static void showHelp(String key)
		{
		App.hideKeyboard();
		// Does nothing if the key is not a string resource. Otherwise it logs the key and either
		// moves the open HelpViewer to that resource or opens a new one, whose close callback
		// clears help so the next call opens a fresh viewer.
		int res=Utils.string2id(key);
		if(res==0)return;
		FBALog.help(key);
		if(help!=null)
			help.to(res);
		else
			help=new HelpViewer(res,()->help=null);
		}

	//--------------------------------------------------------------------------------------------------------------//
	static HelpViewer help;

	public static void unhelp()
		{
		// Turns off the open viewer, if any; help itself is reset by the viewer's close callback.
		if(help!=null)help.off();
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void scanQR(Interfaces.StringResult re)
		{
		// Opening the scanner is deferred to the callback handed to permCam.
		CoreApp.ca().permCam(()->
			{
			scanQRint(re);
			});
		}

	private static void scanQRint(Interfaces.StringResult re)
		{
		// Shows a square ZXing preview in an AlertBase. A decoded result dismisses the dialog and
		// hands its text to re after a 300 delay.
		final AlertBase da=new AlertBase(false,0);

		RelativeLayout rlBox=new RelativeLayout(CoreApp.ca());
		LinearLayout llBox=new LinearLayout(CoreApp.ca());
		llBox.setOrientation(LinearLayout.VERTICAL);
		llBox.setGravity(Gravity.CENTER);

		ZXingScannerView v=new ZXingScannerView(CoreApp.ca());
		v.setSquareViewFinder(true);
		v.setBorderCornerRadius(Consts.dp10);
		v.setResultHandler((result)->
			{
			da.dismiss();
			CallProxy.post(300,()->
				{
				String text=result.getText();
				re.rslt(text);
				});
			});

		// The side is the screen width less dp48 twice and dp20, and the outer box is s+dp20
		// square. For example, a width of 1080 with dp48=144 and dp20=60 gives s=732.
		int s=Consts.screenWidth()-Consts.dp48*2-Consts.dp20;
		LinearLayout.LayoutParams lpView=new LinearLayout.LayoutParams(s,s);
		lpView.topMargin=Consts.dp10;
		lpView.bottomMargin=Consts.dp10;
		lpView.leftMargin=Consts.dp10;
		lpView.rightMargin=Consts.dp10;
		llBox.addView(v,lpView);

		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(s+Consts.dp20,s+Consts.dp20);
		rlBox.addView(llBox,rlp);

		da.setView(rlBox);
		Interfaces.FloatingBool gone=new Interfaces.FloatingBool();
		// Before dismissal the camera stops and the view is removed. gone blocks the delayed start
		// below, and dissmissdelay is set to 200.
		da.setOnPreDismissListener(()->
			{
			gone.v=true;
			v.stopCamera();
			v.setVisibility(View.INVISIBLE);
			llBox.removeView(v);
			da.dissmissdelay=200;
			});

		da.show();
		// The camera starts 700 after show, not at once, unless the dialog was dismissed first.
		CallProxy.post(700,()->{if(!gone.v)v.startCamera();});
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void getvip()
		{
		CoreApp.ca().toFrag(Subscribe.class);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void shareApp()
		{
		// Any exception while building or launching the share intent is caught and ignored, so a
		// failure shows nothing.
		try
			{
			Intent share=new Intent(Intent.ACTION_SEND);

            share.setType("text/plain");
			share.putExtra(Intent.EXTRA_SUBJECT,App.gets(R.string.app_name));

			String wcode="";
			if(App.meteor.getInviteCode()!=null)
				wcode=App.meteor.getInviteCode().substring(0,4).toUpperCase()+"-"+App.meteor.getInviteCode().substring(4,8).toUpperCase();
			// Picks the text resource with a code slot when an invite code exists. Utils.replacer
			// then fills in the share link and wcode, which stays empty when there is no code.
			int r=App.meteor.getInviteCode()!=null?R.string.infomation_button_share_text_w_code:R.string.infomation_button_share_text;

			share.putExtra(Intent.EXTRA_TEXT,Utils.replacer(App.gets(r),
				"https://applink.example/share",wcode));

            Helpers.summonActivity(Intent.createChooser(share,App.gets(R.string.export_share)),(r1,i)->
                {
			 	// The share is logged only when the chooser reports a positive result.
			 	if(r1) FBALog.share();
                });
			}
		catch(Exception x)
			{
			}
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static boolean summonNewStory()
		{
		return StoryCreation.text();
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void deleteAccount(Interfaces.IntResult onOK)
		{
		// Two-option reason picker. Delete passes the chosen index, 0 or 1, to onOK without hiding
		// the menu; cancel hides it.
		BMenu m=BMenu.build((v)->{});

		BMenu.AMenuItem ai=m.addItem(R.layout.kill_login_menu);

		RadioSelector rs=new RadioSelector(ai.v,true,null,R.id.v1,R.id.v2);

		rs.onselect=(v)->{};
		rs.onselect.rslt(rs.cur);

		m.addItem(App.gets(R.string.settings_del_account),App.getResColor(R.color.commonbutton),()->
			{
			onOK.rslt(rs.cur);
			});
		m.addItem(App.gets(R.string.stories_abuse_cancel),App.getResColor(R.color.yellowbutton),()->m.hide(null));
		m.setTitle(App.getResDrawable(R.drawable.ic_sad),App.gets(R.string.system_attention_title)+"\n"+App.gets(R.string.system_dialog_fast_delete_text));
		m.showForCenter(Consts.dp60,true);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void showAbuseMenu(String netid,String commentid,Bundle ss,Runnable onBlock)
		{
		BMenu m=BMenu.build((v)->{});

		String reasonText=ss!=null?ss.getString("t",""):"";

		BMenu.AMenuItem ai=m.addItem(R.layout.abuse_menu);

		EditText etReason=ai.v.findViewById(R.id.reason);

		RadioSelector rs=new RadioSelector(ai.v,true,ss,R.id.v1,R.id.v2,R.id.v3,R.id.v4,R.id.v5,R.id.v6);
			{
			// Of the six reasons, choosing the last one (index 5) turns the hint into a red
			// required prompt. Any other choice restores the normal hint and colour.
			rs.onselect=((v)->
				{
				if(v==5)
					{
					etReason.setHint(App.gets(R.string.stories_desc_ph_required));
					etReason.setHintTextColor(0xFFE86868);
					}
				else
					{
					etReason.setHint(App.gets(R.string.stories_desc_ph));
					etReason.setHintTextColor(App.getResColor(R.color.hline));
					}
				});
			}

		// Applied once now, so the hint matches a choice restored from ss.
		rs.onselect.rslt(rs.cur);

		View rclk=ai.v.findViewById(R.id.rclk);

		etReason.setText(reasonText);
		// The same BigText detour as the dislike menu, with the abuse title and 200. It is also
		// reused when "other" is picked without any text.
		Runnable toBigText=()->
		{
		String now=etReason.getText().toString();
		m.die();
		CoreActivity ca=CoreApp.ca();
		BigText.Params p=new BigText.Params(R.string.stories_abuse,now,200)
			{
			public void put(String newtext,int endbutton)
				{
				if(endbutton==2)rs.savedState.putString("t",newtext);
				if(endbutton==1||endbutton==2)
					CallProxy.post(200,()->showAbuseMenu(netid,commentid,rs.savedState,onBlock));
				}
			};
		ca.toFrag(BigText.class,p);
		};
		rclk.setOnClickListener((ccc)->toBigText.run());

		m.addItem(App.gets(R.string.stories_abuse),-1,()->
			{
			String reason="abuse_spam";
			// Indexes 0 to 4 map to named reasons, and 5 or any other value maps to abuse_other.
			switch(rs.cur)
				{
				case 0:reason="abuse_spam";break;
				case 1:reason="abuse_violence";break;
				case 2:reason="abuse_copyright";break;
				case 3:reason="abuse_insult";break;
				case 4:reason="abuse_porno";break;
				default:reason="abuse_other";break;
				}
			//-----
			StringBuilder sb=new StringBuilder(etReason.getText().toString());
			//NOT: remove punct
			for(int i=sb.length()-1;i>=0;i--)
				if(!Character.isAlphabetic(sb.charAt(i))&&
						!Character.isDigit(sb.charAt(i))&&
						sb.charAt(i)!=' '&&
						sb.charAt(i)!='_'&&
						sb.charAt(i)!=','&&
						sb.charAt(i)!='.'&&
						sb.charAt(i)!='!'&&
						sb.charAt(i)!='?'&&
						sb.charAt(i)!=')'&&
						sb.charAt(i)!=':'&&
						sb.charAt(i)!='(')
					sb.deleteCharAt(i);
			//-----
			int over=200;
			if(sb.length()>over)sb.setLength(over);
			// The text has been filtered as in the dislike menu and cut to 200. "Other" with empty
			// text sends nothing and opens the text editor instead.
			if(reason.equals("abuse_other")&&sb.length()==0)
				{
				toBigText.run();
				return;
				}
			// A null commentid reports netid itself, otherwise that comment. Either way the
			// completion callback shows the sent alert and runs onBlock when it closes.
			if(commentid==null)
				App.meteor.abuseReport(netid,reason,sb.toString(),()-> askAlert(R.string.stories_abuse_alert_sent,onBlock));
			else
				App.meteor.abuseComment(netid,commentid,reason,sb.toString(),()-> askAlert(R.string.stories_abuse_alert_sent,onBlock));
			});

		m.addItem(App.gets(R.string.stories_abuse_cancel),App.getResColor(R.color.hline_inactive),()->m.hide(null));
		m.showForCenter(Consts.dp60,ss==null);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void radioGroup(BMenu m,int cur,int layout,Interfaces.IntResult onSelect)
		{
		BMenu.AMenuItem ai=m.addItem(layout);
		// Adds a painted three-row radio group (v1 to v3) that starts at cur. onSelect receives
		// each later row click but is not called for the initial choice.
		new RadioSelector(ai.v,true,RadioSelector.makeCur(cur),R.id.v1,R.id.v2,R.id.v3).onselect=onSelect;
		}

	//--------------------------------------------------------------------------------------------------------------//
	public static void updateAlert()
		{
		// The button opens the store listing, closing by other means does nothing, and the error
		// sound plays.
		askAlert(App.gets(R.string.alert_update_text),App.gets(R.string.alert_update_button),
			()->Helpers.goMarket(),()->{},true);
		}

	//--------------------------------------------------------------------------------------------------------------//
	public interface customfield
		{
		/**
		 * Builds the extra view placed under an alert's message; calling onDismiss closes that
		 * alert.
		 */
		public View getCustom(Context ctx,Runnable onDismiss);
		}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	}
