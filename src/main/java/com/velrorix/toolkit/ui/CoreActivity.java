/*
 * Base activity that keeps its own fragment stack in fstack/fstacksz beside the support
 * FragmentManager, pushing, replacing and popping entries and unregistering removed ones from
 * Glob.inst. Each animated transition sets a countdown in frag_trans_anm_left_ms. While it is
 * above zero, toFrag is ignored, back is deferred and setAnmDone holds one callback for the end.
 * Runtime permission requests go through a queue of PermReq entries, and both result launchers
 * report to the single ahandler. Back presses and key events reach the top Frag first.
 */
package com.velrorix.toolkit.ui;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velrorix.toolkit.Anim;
import com.velrorix.toolkit.CallProxy;
import com.velrorix.toolkit.Consts;
import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;
import com.velrorix.toolkit.Interfaces;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class CoreActivity extends AppCompatActivity
implements Glob.Receiver{
	/**
	 * AVID_* ids are keys for the subclass's getAppValue.
	 */
	public static final int AVID_TOOLBAR = 12,
		TOOLBAR_TITLE_STYLE = 1,
		TOOLBAR_BACK_ARROW = 2,
		TOOLBAR_EDIT_COLOR = 3;
	protected static final int AVID_SYS_COLOR_ID = 10,
		AVID_FRAME_ID = 13,/*指定主frame插入的位置id*/
		AVID_STRING_PRESSBACKAGAIN = 14,
		
		REQUEST_UPD = 0x22;
	
	/**
	 * Bit flags for toFrag's option; when both replace bits are set, TFO_REPLACE takes precedence.
	 */
	public static final int TFO_NONE = 0,
		/**直接替换当前frag*/TFO_REPLACE = 1,
		/**替换上一个frag（当前上一个frag被销毁)*/TFO_REPLACE2 = 2,
		/**允许相同frag入栈*/TFO_ALLOWDUP = 4;
	
	public interface AResult{void invoke(boolean ok,Intent i);}
	/**
	 * Shared by both launchers: a result goes to whatever handler is set when it arrives, and ok
	 * is true only for RESULT_OK.
	 */
	AResult ahandler;
	ActivityResultLauncher<Intent> arl = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(),
		(ActivityResult result) -> {
			AResult h = ahandler;
			if(h != null) h.invoke(result.getResultCode() == RESULT_OK, result.getData());
		});
	// the same result handling for IntentSenderRequest launches
	ActivityResultLauncher<IntentSenderRequest> arlis = registerForActivityResult(
		new ActivityResultContracts.StartIntentSenderForResult(),
		(ActivityResult result) -> {
			AResult h = ahandler;
			if(h != null) h.invoke(result.getResultCode() == RESULT_OK, result.getData());
		});
	/**
	 * Held weakly: onBackPressed runs it at most once, then clears it. If the Runnable was
	 * collected, normal back handling applies.
	 */
	public WeakReference<Runnable> backHandler;
	/**
	 * Uptime of the back press that showed the exit hint; 0 until the first one.
	 */
	private long preback = 0;
	
	private long lockclickuntile = 0;
	/**
	 * Clicks count as locked for ms of uptime from now. clickLocked resets the deadline to 0 once
	 * it has passed, so later checks return at once.
	 */
	public final void lockClick(int ms){
		lockclickuntile = SystemClock.uptimeMillis() + ms;
	}
	
	public final boolean clickLocked(){
		if(lockclickuntile == 0) return false;
		if(SystemClock.uptimeMillis() < lockclickuntile){
			return true;
		}
		lockclickuntile = 0;
		return false;
	}
	
	public final void noMoreBackHandler(Runnable ba){
		// Clears only if ba is still the registered handler, so a newer handler set by someone
		// else stays.
		if((backHandler != null ? backHandler.get() : null) == ba) backHandler = null;
	}
	
	/**
	 * Full mode hides status and navigation bars in sticky immersive mode and hides the platform
	 * action bar. Leaving it only resets the system UI flags.
	 */
	public final void fs(boolean full){
		if(full){
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			ActionBar bar;
			if((bar = getActionBar()) != null) bar.hide();
		}else{
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		}
	}
	
	/**
	 * def is the fallback value; for AVID_FRAME_ID, findfid passes a stack depth there.
	 */
	public abstract int getAppValue(int id,int def);

	public final <T extends Fragment> boolean isTop(Class<T> c){
		return fstacksz > 0 && c.isInstance(fstack[fstacksz-1]);
	}
	
	public final <T extends Fragment> boolean isPrevFrag(Class<T> c){
		return fstacksz > 1 && c.isInstance(fstack[fstacksz-2]);
	}
	
	/**
	 * Null when the stack is empty or the top entry is not a Frag.
	 */
	public final Frag getActiveFrag(){
		Fragment frag = (fstacksz > 0) ? fstack[fstacksz-1] : null;
		return (frag instanceof Frag) ? (Frag) frag : null;
	}
	
	public final Frag getPreActiveFrag(){
		Fragment frag = (fstacksz > 1) ? fstack[fstacksz-2] : null;
		return (frag instanceof Frag) ? (Frag) frag : null;
	}
	
	public int frag_trans_anm_left_ms = 0;
	/**
	 * Entries at index fstacksz and above are kept null; sureStack grows the array.
	 */
	Fragment[] fstack = new Fragment[1];
	int fstacksz = 0;
	
	/**
	 * Only one pending callback is kept: a second call during the same transition replaces the
	 * first.
	 */
	public final void setAnmDone(Runnable a){
		if(frag_trans_anm_left_ms > 0){
			onfraganmdone = a;
		}else a.run();
	}
	
	Runnable onfraganmdone = null;
	/**
	 * Counts frag_trans_anm_left_ms down from ms to 0 with a ValueAnimator, then clears it and
	 * runs the setAnmDone callback, then ondone. With ms 0 the end is posted, not run inline, so
	 * the caller's transaction is committed first. Example: prepa values 300 and 200 start the
	 * countdown at 300.
	 */
	private void startFragAnm(int ms,final Runnable ondone){
		onfraganmdone = null;
		frag_trans_anm_left_ms = ms;
		Runnable done = () -> {
			frag_trans_anm_left_ms = 0;
			if(onfraganmdone != null) onfraganmdone.run();
			onfraganmdone = null;
			if(ondone != null) ondone.run();
		};
		if(ms > 0){
			ValueAnimator anim = ValueAnimator.ofInt(ms,0);
			anim.setInterpolator(Anim.get_i(3));
			anim.addUpdateListener((a)->{
				frag_trans_anm_left_ms = (Integer) a.getAnimatedValue();
			});
			Anim.onEnd(anim, done);
			anim.start();
		}else{
			CallProxy.post(done);
		}
	}

	/**
	 * Removes every entry above the bottom one, with no animation and no onBackShown; returns
	 * whether anything was removed.
	 */
	public final boolean cutFrags() {
		boolean done = false;
		while(fstacksz > 1){
			Fragment bec = fstack[fstacksz-1];
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.remove(fstack[fstacksz-1]);
			trans.commit();
			fstack[--fstacksz] = null;
			if(bec instanceof Glob.Receiver) Glob.inst.unreg((Glob.Receiver) bec);
			done = true;
		}
		return done;
	}
	
	/**
	 * Asks f to prepare a transition and returns its length in ms, or 0 for null. Codes used here:
	 * 1 incoming, 2 covered, 3 popped, 4 revealed.
	 */
	private static int prepa(Frag f,int o){
		return f != null ? f.prepareTransAnimation(o) : 0;
	}
	
	public final void back(){
		back(null);
	}
	/**
	 * During a transition, reposts itself after the remaining ms. A stack of one is never popped,
	 * and end then never runs; otherwise end runs when the pop animation finishes.
	 */
	public final void back(Runnable end){
		if(frag_trans_anm_left_ms > 0){
			CallProxy.post(frag_trans_anm_left_ms,()->back(end));
			return;
		}
		if(fstacksz <= 1) return;
		Fragment bec = fstack[fstacksz-1];
		Frag topf = getActiveFrag();
		if(topf != null) topf.forceOnBack();
		CoreApp.hideKeyboard();
		// Both animations are prepared before the removal is committed; the longer one sets the
		// countdown.
		startFragAnm(Math.max(prepa(getPreActiveFrag(), 4),prepa(topf, 3)),end);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		trans.remove(fstack[fstacksz-1]);
		trans.commit();
		fstack[--fstacksz] = null;
		if(bec instanceof Glob.Receiver) Glob.inst.unreg((Glob.Receiver) bec);
		if(fstacksz > 0 && fstack[fstacksz-1] instanceof Frag){
			((Frag)fstack[fstacksz-1]).onBackShown();
		}
	}
	
	/**
	 * Pops one entry without animation. onBackShown reaches the top Frag even when nothing was
	 * popped.
	 */
	public final void backNoAnm(){
		if(fstacksz > 1){
			Fragment bec = fstack[fstacksz-1];
			CoreApp.hideKeyboard();
			FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
			trans.remove(fstack[fstacksz-1]);
			trans.commit();
			fstack[--fstacksz] = null;
			if(bec instanceof Glob.Receiver) Glob.inst.unreg((Glob.Receiver) bec);
		}
		if(fstacksz > 0 && fstack[fstacksz-1] instanceof Frag){
			((Frag)fstack[fstacksz-1]).onBackShown();
		}
	}
	
	public final <T extends Frag> void toFrag(Class<T> c){
		toFrag(c, TFO_NONE, null);
	}
	public final <T extends Frag> void toFrag(Class<T> c,Object c_state){
		toFrag(c, TFO_NONE, c_state);
	}
	/**
	 * Ignored during a transition, and when a fragment of class c is already anywhere on the stack
	 * unless TFO_ALLOWDUP is set. If building or initializing the Frag fails, the app is closed.
	 */
	public final <T extends Frag> void toFrag(Class<T> c,int option, Object c_state){
		if(frag_trans_anm_left_ms > 0) return;
		if((option&TFO_ALLOWDUP) == 0 && isFrag(c)) return;
		
		int touch = 0;
		if((option&TFO_REPLACE) != 0) touch = TFO_REPLACE;
		else if((option&TFO_REPLACE2) != 0) touch = TFO_REPLACE2;
		
		// The fallback depth is fstacksz - touch. For example, with 3 entries and TFO_REPLACE2 it
		// is 1; a frame id of 0 means there is no container, so nothing happens.
		int frame = findfid(touch);
		if(frame == 0) return;
		
		try{
			Frag frag = Frag.build(c);
			frag.initState(c_state);
			
			showFrag(frame,frag,touch);
			// After the change, the fragment now second from the top is announced through Glob,
			// code 8, as off.
			if(fstacksz > 1) Glob.inst.summon(8,
				new Glob.FragOnOff(fstack[fstacksz-2].getClass(), false));
		}catch(Exception e){
			e.printStackTrace();
			CoreApp.ca().close();
		}
	}
	
	/**
	 * touch 0 pushes frag. touch 1 swaps it into the top slot, which needs a non-empty stack.
	 * touch 2 replaces the top two with frag and needs at least two entries: [A,B,C] plus D gives
	 * [A,D]. Each displaced entry is unregistered from Glob.
	 */
	private void showFrag(int frame,Frag frag,int touch){
		startFragAnm(Math.max(prepa(frag, 1),prepa(getActiveFrag(), 2)),null);
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		if(touch > TFO_REPLACE){
			trans.remove(fstack[fstacksz-1]);
		}
		trans.replace(frame,frag);
		
		trans.commit();
		if(touch > TFO_NONE){
			Fragment f = fstack[fstacksz-1];
			fstack[fstacksz-1] = frag;
			if(f instanceof Glob.Receiver) Glob.inst.unreg((Glob.Receiver) f);
			
			if(touch - 1 > TFO_NONE){
				f = fstack[fstacksz-2];
				fstack[fstacksz-1] = null;
				fstack[fstacksz-2] = frag;
				--fstacksz;
				if(f instanceof Glob.Receiver) Glob.inst.unreg((Glob.Receiver) f);
			}
		}else{
			sureStack(fstacksz);
			fstack[fstacksz] = frag;
			++fstacksz;
		}
	}
	
	/**
	 * Makes index size valid by copying into an array of exactly size+1, so one-at-a-time pushes
	 * grow it by one slot each time.
	 */
	private void sureStack(int size){
		if(fstack.length <= size){
			Fragment[] narr = new Fragment[size + 1]/*size is index,so arrsz is index+1*/;
			for(int i=0,len=fstack.length;i<len;++i){
				narr[i] = fstack[i];
			}
			fstack = narr;
		}
	}
	
	public final Class getFragClass(int idx){
		if(idx < 0 || idx >= fstacksz) return null;
		return fstack[idx].getClass();
	}
	
	public final int getFragIndex(Frag frag) {
		for(int i=0;i < fstacksz;++i){
			if(fstack[i] == frag) return i;
		}
		return -1;
	}
	
	/**
	 * Puts a recreated Frag back at its recorded level and throws if that slot is already filled.
	 * The size grows to cover the level, so restoring level 2 into an empty stack gives size 3,
	 * with slots 0 and 1 still null until their own restores arrive.
	 */
	final void onRestoreFrag(Frag newf,int restoreLevel){
		if(restoreLevel < fstacksz && fstack[restoreLevel] != null){
			throw new NullPointerException();
		}
		if(fstacksz <= restoreLevel) fstacksz = restoreLevel + 1;
		sureStack(restoreLevel);
		
		fstack[restoreLevel] = newf;
	}
	
	protected final int fragStackSize(){
		return fstacksz;
	}
	
	/**
	 * Replaces the whole stack with one new bottom fragment in a single transaction, with no
	 * animation. The loop leaves fstacksz at 0, so it is reset to 1 afterwards.
	 */
	protected final void setZeroFrag(Class zeroFrag){
		for(int i = fstacksz ; --i >= 0;){
			if(fstack[i] instanceof Glob.Receiver){
				Glob.inst.unreg((Glob.Receiver) fstack[i]);
			}
		}
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		
		fstack[0] = Frag.build(zeroFrag);
		trans.replace(getAppValue(AVID_FRAME_ID, 0),fstack[0]);
		
		while(fstacksz-- > 1){
			trans.remove(fstack[fstacksz]);
			fstack[fstacksz] = null;
		}
		trans.commit();
		fstacksz = 1;
	}
	
	/**
	 * The transition animation runs only when cutFrags removed nothing, meaning only the bottom
	 * entry is swapped. prepa tolerates a null old entry on an empty stack.
	 */
	protected final void overFrag(Class c){
		boolean done = !cutFrags();
		
		Fragment old = fstack[0];
		if(old instanceof Glob.Receiver) Glob.inst.unreg((Glob.Receiver) old);
		Frag oldf = (old instanceof Frag) ? (Frag) old : null;
		Frag newf = Frag.build(c);
		fstack[0] = newf;
		fstacksz = 1;
		FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
		if(done) startFragAnm(Math.max(prepa(newf,1),prepa(oldf, 2)),null);
		trans.replace(getAppValue(AVID_FRAME_ID, 0),fstack[0]);
		trans.commit();
	}
	
	/**
	 * Uses isInstance, so subclasses of c also match.
	 */
	public final boolean isFrag(Class c){
		for(int i=0;i < fstacksz;++i) if(c.isInstance(fstack[i])) return true;
		return false;
	}
	public final int findFrag(Class c){
		for(int i=0;i < fstacksz;++i) if(c.isInstance(fstack[i])) return i;
		return -1;
	}
	
	private int findfid(int touch){
		return getAppValue(AVID_FRAME_ID, fstacksz-touch);
	}
	
	/**
	 * getAppValue gives a color resource id. Any exception stops the remaining steps and is
	 * ignored.
	 */
	private void setSysColor(){
		try{
			int color = CoreApp.getResColor(getAppValue(AVID_SYS_COLOR_ID, 0xFF808080));
			getWindow().setNavigationBarColor(color);
			getWindow().setStatusBarColor(color);
			this.setTaskDescription(new ActivityManager.TaskDescription(
					(String)null, null, color));
		}catch(Exception e){}
	}
	
	private static final int REQUEST_PERM = 33;
	
	/**
	 * A denial arriving within 500 ms of creation counts as automatic: onPerm is skipped and
	 * notgranted receives true.
	 */
	class PermReq{
		String perm;
		Runnable granted;
		Interfaces.BoolResult notgranted;
		
		long timestamp = SystemClock.elapsedRealtime();
		private boolean isAuto(){
			return SystemClock.elapsedRealtime() - timestamp < 500;
		}
		
		final void doGranted(){
			onPerm(perm,true);
			if(granted != null) granted.run();
		}
		
		final void doNotGranted(){
			if(!isAuto()) onPerm(perm,false);
			if(notgranted != null) notgranted.rslt(isAuto());
		}
	}
	
	ArrayList<PermReq> requests = new ArrayList<>();
	/**
	 * Removes and returns the first queued request for that permission, or null.
	 */
	private PermReq getr(String ln){
		if(requests.size() > 0){
			for(int i=0;i<requests.size();++i){
				PermReq r = requests.get(i);
				if(r.perm.equals(ln)){
					requests.remove(i);
					return r;
				}
			}
		}
		return null;
	}
	
	public final void permCam(Runnable granted){
		surePermission(Manifest.permission.CAMERA, granted, null);
	}
	
	public final void permExtStorWrite(Runnable granted){
		if(Build.VERSION.SDK_INT > 29){
			permExtStorRead(granted);
		}else{
			surePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,granted,null);
		}
	}
	
	/**
	 * ngra is used only on API 33+ and up to 29. On 30–32 permExtStorRead runs granted at once.
	 */
	public final void permExtStorWrite(Runnable granted,Interfaces.BoolResult ngra){
		if(Build.VERSION.SDK_INT >= 33){
			surePermission(Manifest.permission.READ_MEDIA_IMAGES,granted,ngra);
		}else if(Build.VERSION.SDK_INT > 29){
			permExtStorRead(granted);
		}else{
			surePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,granted,ngra);
		}
	}
	
	/**
	 * On API 30–32, no permission is requested and granted runs synchronously.
	 */
	public final void permExtStorRead(Runnable granted){
		if(Build.VERSION.SDK_INT >= 33){
			surePermission(Manifest.permission.READ_MEDIA_IMAGES,granted,null);
		}else if(Build.VERSION.SDK_INT > 29){
			granted.run();
		}else{
			surePermission(Manifest.permission.READ_EXTERNAL_STORAGE,granted,null);
		}
	}
	
	protected void onPerm(String perm,boolean granted){
	}

	/**
	 * If the permission is already held, granted runs synchronously. A second request for a
	 * permission already queued is dropped together with its callbacks. Otherwise the request is
	 * queued and sent at once.
	 */
	public final void surePermission(String perm,Runnable granted,Interfaces.BoolResult ngra){
		if(ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED){
			granted.run();
			return;
		}
		for(PermReq r:requests){
			if(r.perm.equals(perm)) return;//already requested
		}
		PermReq r = new PermReq();
		r.perm = perm;
		r.granted = granted;
		r.notgranted = ngra;
		requests.add(r);
		ActivityCompat.requestPermissions(this,
			new String[]{perm},
			REQUEST_PERM);
	}

	/**Callback for application when permission request finished*/
	@Override public void onRequestPermissionsResult(int code, String[] perms, int[] results){
		super.onRequestPermissionsResult(code, perms, results);
		if(code == REQUEST_PERM){
			// Each request carries one permission, so perms[0] identifies it. Empty arrays answer the
			// newest request, refused while another is shown or interrupted: it is denied and
			// nothing is reissued. An empty results array is treated as a denial.
			if(perms.length == 0){
				if(requests.size() > 0) requests.remove(requests.size() - 1).doNotGranted();
				return;
			}
			PermReq r = getr(perms[0]);
			if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED){
				if(r != null) r.doGranted();
			}else{
				if(r != null) r.doNotGranted();
			}
			// The oldest remaining request is dequeued and resubmitted. surePermission runs it at
			// once if it has been granted meanwhile, or requests it again.
			if(requests.size() > 0){
				r = requests.get(0);
				requests.remove(0);
				surePermission(r.perm, r.granted, r.notgranted);
			}
		}
	}

	public void loadState(Bundle bu){}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override public void onBackPressed(){
		Runnable run = null;
		if(backHandler != null && (run = backHandler.get()) != null){
			backHandler = null;
			run.run();
			return;
		}
		try{
			// A null active fragment throws here, so an empty stack, a non-Frag top or an
			// exception from doBack all lead to the exit hint. doBack returning true pops one
			// level with animation.
			if(getActiveFrag().doBack()) back();
		}catch(Exception e){
			// press back twice within 2 seconds to leave
			long now = SystemClock.uptimeMillis();
			// A first press, or one more than 2000 ms after the hint, shows the toast only if a
			// string id is configured.
			if(preback == 0 || now - preback > 2000){
				int notify = getAppValue(AVID_STRING_PRESSBACKAGAIN, 0);
				if(notify != 0) CoreApp.toast(getString(notify));
				preback = now;
			}else super.onBackPressed();
		}
	}

	@Override protected void onCreate(Bundle b){
		// Runs before super.onCreate, where the support library recreates saved fragments; b is
		// null on a fresh start. On restore, loadState runs again from onRestoreInstanceState.
		loadState(b);
		
		CoreApp.regActivity(this);
		Consts.onRotate();
		super.onCreate(b);
		Glob.inst.setup(this);
		setSysColor();
	}

	@Override public void onRestoreInstanceState(Bundle b){
		super.onRestoreInstanceState(b);
		loadState(b);
	}
	
	@Override public void onSaveInstanceState(Bundle b){
		super.onSaveInstanceState(b);
	}

	@Override public boolean dispatchKeyEvent(KeyEvent ev){
		Frag frag = getActiveFrag();//use global keys when no active frag
		if(frag == null || !frag.handleKey(ev)){
			return super.dispatchKeyEvent(ev);
		}
		return true;//handled
	}

	@Override protected void onStop() {
		super.onStop();
		// Removes this activity as a Glob receiver each time it stops.
		Glob.inst.unreg(this);
	}
	
	public void close(){
		finish();
	}
}
