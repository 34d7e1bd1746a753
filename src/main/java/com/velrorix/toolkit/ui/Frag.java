/*
 * Base fragment that owns a typed state object and rebuilds it across save and restore through a
 * data id held by Glob. A subclass supplies prepareState and buildView; initState has to run
 * before the state is used, either from a caller or from loadState on restore. A non-zero
 * subscription mask registers the fragment for Glob events on init and on every resume. Visibility
 * changes are announced through Glob.summon on resume, onBackShown and pause. The transition
 * animator is handed out once and then cleared.
 */
package com.velrorix.toolkit.ui;

import android.animation.Animator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.velrorix.toolkit.CoreApp;
import com.velrorix.toolkit.Glob;

import java.util.ArrayList;

public abstract class Frag<STATE> extends Fragment implements Glob.Receiver
{
	protected  STATE state;
	protected Animator transanim;
	/**
	 * Stays 0 with the no-argument constructor, and 0 means the fragment never registers with
	 * Glob.
	 */
	private int globsubsmask = 0;

	public static class NoState {}

	protected Frag(int globsubsmask)
	{
		this.globsubsmask = globsubsmask;
	}

	protected Frag() {}
	
	/**
	 * Called up to twice per initState: once with the incoming parent state cast to STATE, if
	 * there is no state yet, and then always with (current state, null) so the subclass can finish
	 * or default it.
	 */
	protected abstract STATE prepareState(STATE nstate, Object parState);

	protected int inputMode() {return android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;}

	public interface State {void clean();}

	/**
	 * With no state and a non-null parState, the value passed in is tried as the state itself; if
	 * prepareState throws, it is called again with null. Because loadState runs from both
	 * onCreateView and onViewStateRestored, this can run twice, and the second time only the
	 * (state, null) pass happens.
	 */
	public final void initState(Object parState)
	{
		if(state == null && parState != null)
		try {state = prepareState((STATE)parState, parState);} catch(Exception e) {state = prepareState(null, parState);}
		state = prepareState(state,null);
		if(globsubsmask != 0)
			Glob.inst.reg(this, globsubsmask);
	}
	
	@SuppressWarnings("unchecked")
	protected void loadState(@NonNull Bundle saved)
	{
		// A missing "parId" gives -1, which is passed to Glob.data unchanged.
		final int parId = saved.getInt("parId", -1);
		initState(Glob.inst.data(parId,true));
	}

	@Override
	public void globalEvent(int id, Object data)
	{
		// Any subclass that registers a non-zero mask must override this, or the first event it
		// receives throws.
		throw new Error("global event " + id + " not handled by " + this.toString());
	}

	public static <T extends Frag> boolean isActive(Class<T> fclass)
	{
		return CoreApp.ca().isTop(fclass);
	}

	@Nullable
	public static <T extends Frag> Frag build(Class<T> fclass)
	{
		// Needs an accessible no-argument constructor; any reflection failure returns null instead
		// of throwing.
		try {return fclass.newInstance();}
		catch (Exception ex) {return null;}
	}

	protected abstract View buildView(LayoutInflater inflater, ViewGroup container);

	public boolean doBack() {return true;}

	public boolean handleKey(KeyEvent event) {return false;}

	@Override
	public android.animation.Animator onCreateAnimator(int transit, boolean enter, int nextAnim)
	{
		// The animator set up by prepareTransAnimation is used for a single transition only,
		// because the field is cleared before it is returned.
		android.animation.Animator trans = transanim;
		transanim = null;
		return trans;
	}

	public int prepareTransAnimation(int effect)
	{
		transanim = null;
		return 0;
	}

	public static final int TRANS_ANM_ENTER = 1;
	public static final int TRANS_ANM_ENTER_PREV = 2;
	public static final int TRANS_ANM_EXIT = 3;
	public static final int TRANS_ANM_EXIT_PREV = 4;

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {return null;}

	@Override
	public void onResume()
	{
		if(globsubsmask != 0)
			Glob.inst.reg(this, globsubsmask);
		CoreApp.ca().getWindow().setSoftInputMode(inputMode());
		Glob.inst.summon(8, new Glob.FragOnOff(getClass(), true));
		super.onResume();
	}

	public void forceOnBack() {}

	public void onBackShown()
	{
		CoreApp.ca().getWindow().setSoftInputMode(inputMode());
		Glob.inst.summon(8, new Glob.FragOnOff(getClass(), true));
	}

	protected final void onBackPressed()
	{
		if(doBack())
			CoreApp.ca().back();
	}

	@Override
	public @Nullable View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle saved)
	{
		if(saved != null)
			loadState(saved);
		final View view = buildView(inflater, container);
		// Making the root clickable means it consumes touches, so they do not reach views stacked
		// behind this fragment.
		view.setClickable(true);

		if(saved != null)
		{
			// The saved index lets CoreApp put the recreated fragment back in its place; -1 means
			// none was stored.
			final int index = saved.getInt("index", -1);
			if (index >= 0)
				CoreApp.ca().onRestoreFrag(this, index);
		}

		return view;
	}

	@Override
	public void onPause()
	{
		Glob.inst.summon(8, new Glob.FragOnOff(getClass(), false));
		CoreApp.hideKeyboard();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Glob.inst.unreg(this);
		// The state is cleaned only when Glob no longer holds it, so a state that is still shared
		// survives this fragment.
		if(state instanceof State && !Glob.inst.isDataPresent(state))
			((State)state).clean();
		state = null;

		try
		{
			// remove nested fragments declared inside this fragment's class
			ArrayList<Fragment> frags = new ArrayList<>();
			// Collects fragments whose classes are nested inside this fragment's class and removes
			// them in one transaction, unregistering any that receive Glob events. Any failure
			// here is ignored.
			for (Fragment fg : getParentFragmentManager().getFragments())
				if (fg.getClass().getEnclosingClass() == getClass())
					frags.add(fg);

			final FragmentTransaction trans = getParentFragmentManager().beginTransaction();
			for(Fragment fg : frags)
			{
				if(Glob.inst!=null && fg instanceof Glob.Receiver)
					Glob.inst.unreg((Glob.Receiver)fg);
				trans.remove(fg);
			}
			trans.commit();
		}
		catch(Exception ignored) {}
	}

	@Override
	public void onViewStateRestored(@Nullable Bundle saved)
	{
		super.onViewStateRestored(saved);
		if(saved != null)
			loadState(saved);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("index", CoreApp.ca().getFragIndex(this));
		if(state != null)
			outState.putInt("parId", Glob.inst.data(state));
	}
}
