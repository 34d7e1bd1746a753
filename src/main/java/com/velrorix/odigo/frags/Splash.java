/*
 * Decides what the launch screen shows and where the app goes next. buildView picks a three-page
 * intro pager while showintro is set, a PIN lock when the stored pincode is four digits, or a logo
 * splash. The static checkSplash then reposts itself through postCheck about once a second and
 * counts splashwait down until it opens registration, the start screen or main. enterpins holds
 * the loop still while the PIN lock is up.
 */
package com.velrorix.odigo.frags;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewbinding.ViewBinding;

import com.velrorix.odigo.App;
import com.velrorix.odigo.FBALog;
import com.velrorix.odigo.G;
import com.velrorix.odigo.MainActivity;
import com.velrorix.odigo.R;
import com.velrorix.odigo.databinding.FragSplashBinding;
import com.velrorix.odigo.databinding.IntroBinding;
import com.velrorix.odigo.databinding.LockScreenBinding;
import com.velrorix.odigo.uispecial.NumKeyboard;
import com.velrorix.odigo.uispecial.PasswordPins;
import com.velrorix.toolkit.Bench;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.ImageProc;
import com.velrorix.toolkit.Interfaces;
import com.velrorix.toolkit.ui.Frag;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;

public class Splash extends F<Frag.NoState> implements SimpleViewPager.PageProcessor {

																						       static int splashwait=5;
	static long starttime;
	static boolean ucalert;
																						 /**
																						  * Any branch that wants another round goes through
																						  * postCheck. A plain return ends the loop until
																						  * something calls checkSplash again, such as
																						  * onResume, the skip button or the PIN unlock.
																						  */
																						 public static void checkSplash() {
		if(enterpins)return;

		if(!MainActivity.inst().isTop(Splash.class))return;   // если мы не выведены на экран, то нечего и лезть

		// Reached only when the countdown has run out for a registered user who is still not
		// connected.
		if(splashwait<0 && App.acc.isRegistered() && !App.meteor.isConnected()) {

			if(App.settings.regpage==0) {

				if(App.meteor.isNoFriends())App.meteor.firstScreen = "main";
				else                        App.meteor.firstScreen = "friends";

				G.get().setBit(256);

				App.meteor.gotoStartScreen(false);

				return;
			}

			if(!ucalert){
				ucalert=true;
				// Both alert buttons restart the countdown at 10 and let the alert appear again.
				Runnable r=()->{
								splashwait=10;
								ucalert   =false;
				};
				com.velrorix.odigo.uispecial.I.askAlert("Unable to connect", null, r, r, true);
			}

			App.meteor.keepConnected(true);

			postCheck(5000);

			return;
		}


		if(App.settings.showintro)                 return;
		if(!CoreApp.ca().isTop(Splash.class)) return;
		if(!App.acc.isRegistered() || App.settings.regpage>0){

			       MainActivity.inst().showProfileOrReg();

		}
		else {
			if(G.get().isBit(524296))return;

			if(MainActivity.inst().alertBase!=null){
				splashwait=5;
				MainActivity.inst().alertBase.dismiss();
			}

			if( App.meteor.   firstScreen!=null	||
					App.settings.login       ==null	||
					splashwait<0){

				// A positive result ends this pass, and exactly 1 also schedules one more check a
				// second later; zero or less falls through to the countdown below.
				int gse=App.meteor.gotoStartScreen(splashwait<0);

				if(gse>0){if(gse==1)postCheck(1000); return;}
			}

			// Example: starting from 5, the sixth pass leaves -1, so the next pass calls
			// gotoStartScreen(true) or takes the disconnected branch above.
			splashwait--;

			postCheck(1000);
		}
	}

	IntroBinding    ui;

	Interfaces.Cancelable   bgloader;

	@Override
	public ViewBinding buildPage(LayoutInflater li, ViewGroup parent, int rsn) {
		View ro;

		switch(rsn){
			case 1:
				ro = li.inflate(R.layout.intro_screen_1, parent, false);
				rescale(ro.findViewById(R.id.s1s));
			break;
			case 2:
				ro = li.inflate(R.layout.intro_screen_2, parent, false);
				rescale(ro.findViewById(R.id.s2s));
			break;
			default:
				ro = li.inflate(R.layout.intro_screen_0, parent, false);
				rescale(ro.findViewById(R.id.s0s));
		}

		final View rfro=ro;

		return ()->rfro;
	}

	/**
	 * Waits 100 ms for layout so both screen positions are known; it uses ui, which buildView
	 * assigns before the pager is set up.
	 */
	private void rescale(View root) {
		CallProxy.post(100, ()->{

			int h=root.getHeight();

			int [] pos=new int[2];root.getLocationOnScreen(pos    );

			int bot  =pos[1]+h;

			ui.pimpa0.getLocationOnScreen(pos);

			int ybot =pos[1]-Consts.dp20;

			if(bot>ybot){

				float op=(1-((float)(bot-ybot)/h));

				// Scaling uses the default centre pivot, so shifting up by half the lost height
				// keeps the top edge fixed. Example: h 400 overlapping by 100 gives op 0.75, a 50
				// px shift, and a 300 px image that ends exactly at ybot.
				root.setTranslationY(-h*(1-op)/2.0f);
				root.setScaleX      (op               );
				root.setScaleY      (op               );

			}
		});
	}

	boolean tutbegin=false;
	boolean tutcomplete=false;

	@Override
	public View buildView(LayoutInflater li, ViewGroup parent) {

		if(App.settings.showintro){

			// The callback clears bgloader so onDestroy cancels only a load that is still running.
			bgloader=ImageProc.load("file:///android_asset/introbg.jpg",
										 (ui=IntroBinding.inflate(li,parent,false)).bg,
										 (bmp)->{bgloader=null;}
										);

			ui.vp2.setup(getParentFragmentManager(), Splash.this, 3);

			ui.vp2.addPageTransformer(new Bench.Pimper(ui.pimpa0, ui.pimpa1, ui.pimpa2));

			ui.vp2.setOnPageSelected((i)->{

				if(i==1 && !tutbegin) {
					       tutbegin= true;
					FBALog.tutbegin();
				}

				if(i==2 && !tutcomplete){
					tutcomplete= true;
					FBALog.tutcomplete();
				}
			});

			ui.skipButton.setOnClickListener(v->{

				App.settings.showintro=false;
				App.saveSettings();
				Splash.checkSplash();
			});

			CoreApp.ca().fs(true);

		    return ui.getRoot();
		}


		FragSplashBinding a=FragSplashBinding.inflate(li, parent, false);

		if             (Bench.isAllDigits(App.settings.pincode) && App.settings.pincode.length()==4)
			return security(a,li,parent);

		a.logo.setVisibility(View.VISIBLE);

		starttime=SystemClock.elapsedRealtime();splashwait=5;

		a.getRoot().setOnClickListener((v)->{

			// Taps in the first five seconds are ignored, and a later one opens main at once.
			// Zeroing starttime lets any further tap pass this test as well.
			if(SystemClock.elapsedRealtime()- starttime >5000){

				starttime=0;splashwait=-1; MainActivity.inst().startMain(App.meteor.openChatFid==null ? 1 : 0);
			}
		});

		postCheck(1000);

		CoreApp.ca().fs(true);

		loadLogo(a.logo);

		return a.getRoot();
	}

	private void loadLogo(ImageView logo) {

		// 80% of the screen width at a 512:298 aspect: a 1080 px wide screen gives 864 by 502 px
		// after integer division.
		int w=Consts.screenWidth()*80/100;

		ViewGroup.LayoutParams lp=logo.getLayoutParams();

		lp.width =w;
		lp.height=w*298/512;

		logo.requestLayout();

		logoloader=ImageProc.load("file:///android_asset/logo.png",
								  Consts.screenWidth()/2, logo, (bmp)->{logoloader=null;});
	}

	Interfaces.Cancelable  logoloader;

	/**
	 * One shared instance lets CallProxy.unpost match the pending post; a new method reference on
	 * each call might not match it.
	 */
	private static final Runnable check = Splash::checkSplash;

	// A new check replaces the pending one, so only one loop counts down.
	private static void postCheck(int ms) {
		CallProxy.unpost(check);
		CallProxy.post(ms, check);
	}

	@Override
	public void onResume() {
		checkSplash();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(bgloader!=null)bgloader.cancel();

		if(logoloader!=null)logoloader.cancel();
	}

	static boolean enterpins=false;

	private View security(FragSplashBinding a, LayoutInflater li, ViewGroup parent) {

		loadLogo(a.logo);


		LockScreenBinding l=LockScreenBinding.inflate(li, a.getRoot(), false);a.getRoot().addView(l.getRoot(),1);

		// busy drops key presses while the dots animate, and ring holds the digits typed so far.
		Interfaces.FloatingBool busy=new Interfaces.FloatingBool(false);StringBuilder ring=new StringBuilder();PasswordPins pins=new PasswordPins();

		NumKeyboard numberKeyboard=new NumKeyboard(Consts.dp60,Consts.dp60,true);
		numberKeyboard.build(l.kbd, (k)->{

			                              if(busy.v)return;
			if(k<0){ if(ring.length()==0)return; ring.setLength(ring.length()-1); } // backspace
			else   { if(ring.length()>=4)return; ring.append((char)('0'+k));      }
			pins.reanimate(ring.length());

													if(ring.length()>=4){

				// Keeps busy set, then after the animation removes the lock view and resumes the
				// routing loop, which enterpins no longer blocks.
				if(App.settings.pincode.equals(ring.toString())  ){ enterpins=false;busy.v=true;a.logo.setVisibility(View.VISIBLE);

					   pins.onIdle(()->{a.getRoot().removeView(l.getRoot());

									    		      checkSplash(); });
				}
				else                                              { busy.v=true; ring.setLength(0);

				   			               pins.onIdle(()->pins.resetInput(busy,l.shapka));

				}											}
			  }
		);

		enterpins=true;

		pins.prepare(l.pins,0);

		return a.getRoot();
	}
}
