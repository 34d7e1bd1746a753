/*
 * Holds typed references to the views of the frag_storyview layout, so callers can reach them
 * without doing their own lookups. Either inflate overload builds the view tree and hands its root
 * to bind. bind can also be called directly on a tree inflated elsewhere. It finds each required
 * child by id, casts the root, and passes everything to the private constructor. Every lookup must
 * succeed before an instance exists, so all public fields are non-null and fixed for the life of
 * the object.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.SimpleViewPager;
import com.velrorix.toolkit.ui.ctls.SmoothCheckBox;

/**
 * Final, and built only through bind, so no instance can hold a partly filled set of views.
 */
public final class FragStoryviewBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot. Its declared type is ClipRelativeLayout, so bind
   * only succeeds for a layout whose root view is of that class.
   */
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final SmoothCheckBox anon;

  @NonNull
  public final ImageView ava1;

  @NonNull
  public final ImageView ava2;

  @NonNull
  public final RelativeLayout avablock;

  @NonNull
  public final FrameLayout back;

  @NonNull
  public final LinearLayout buttons;

  @NonNull
  public final ScaleButton comment;

  /**
   * cross, ficon and leftarrow are typed only as View, so any view class under those ids binds,
   * and callers get only View methods without a cast.
   */
  @NonNull
  public final View cross;

  @NonNull
  public final LinearLayout delblock;

  @NonNull
  public final TextView deldesc;

  @NonNull
  public final Button delete;

  @NonNull
  public final LinearLayout desc;

  @NonNull
  public final Button edit;

  @NonNull
  public final LinearLayout editblock;

  @NonNull
  public final TextView editdesc;

  @NonNull
  public final ScaleButton emot;

  @NonNull
  public final ScaleButton favor;

  @NonNull
  public final TextView fcount;

  @NonNull
  public final View ficon;

  @NonNull
  public final RelativeLayout filter;

  @NonNull
  public final LinearLayout info;

  @NonNull
  public final View leftarrow;

  @NonNull
  public final TextView login;

  /**
   * The field names maskBot and maskTop come from the ids mask_bot and mask_top; every other field
   * has the same name as its id.
   */
  @NonNull
  public final ImageView maskBot;

  @NonNull
  public final ImageView maskTop;

  @NonNull
  public final TextView msgcount;

  @NonNull
  public final LinearLayout opts;

  @NonNull
  public final TextView ruleslink;

  @NonNull
  public final Button save;

  @NonNull
  public final Button send;

  @NonNull
  public final LinearLayout sendopt;

  @NonNull
  public final SimpleViewPager svp;

  @NonNull
  public final TextView wastime;

  /**
   * Private and reached only from bind, after each argument has been checked non-null. It stores
   * each reference as given and does no lookups of its own.
   */
  private FragStoryviewBinding(@NonNull ClipRelativeLayout rootView, @NonNull SmoothCheckBox anon,
      @NonNull ImageView ava1, @NonNull ImageView ava2,
      @NonNull RelativeLayout avablock, @NonNull FrameLayout back, @NonNull LinearLayout buttons,
      @NonNull ScaleButton comment, @NonNull View cross, @NonNull LinearLayout delblock,
      @NonNull TextView deldesc, @NonNull Button delete, @NonNull LinearLayout desc,
      @NonNull Button edit, @NonNull LinearLayout editblock, @NonNull TextView editdesc,
      @NonNull ScaleButton emot, @NonNull ScaleButton favor, @NonNull TextView fcount,
      @NonNull View ficon, @NonNull RelativeLayout filter, @NonNull LinearLayout info,
      @NonNull View leftarrow, @NonNull TextView login, @NonNull ImageView maskBot,
      @NonNull ImageView maskTop, @NonNull TextView msgcount, @NonNull LinearLayout opts,
      @NonNull TextView ruleslink, @NonNull Button save, @NonNull Button send,
      @NonNull LinearLayout sendopt, @NonNull SimpleViewPager svp, @NonNull TextView wastime) {
    this.rootView = rootView;
    this.anon = anon;
    this.ava1 = ava1;
    this.ava2 = ava2;
    this.avablock = avablock;
    this.back = back;
    this.buttons = buttons;
    this.comment = comment;
    this.cross = cross;
    this.delblock = delblock;
    this.deldesc = deldesc;
    this.delete = delete;
    this.desc = desc;
    this.edit = edit;
    this.editblock = editblock;
    this.editdesc = editdesc;
    this.emot = emot;
    this.favor = favor;
    this.fcount = fcount;
    this.ficon = ficon;
    this.filter = filter;
    this.info = info;
    this.leftarrow = leftarrow;
    this.login = login;
    this.maskBot = maskBot;
    this.maskTop = maskTop;
    this.msgcount = msgcount;
    this.opts = opts;
    this.ruleslink = ruleslink;
    this.save = save;
    this.send = send;
    this.sendopt = sendopt;
    this.svp = svp;
    this.wastime = wastime;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragStoryviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragStoryviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing a parent with attachToRoot false lets the inflater build layout params for the root
    // from parent. It still returns the layout root rather than parent, and attaching is done
    // explicitly below.
    View root = inflater.inflate(R.layout.frag_storyview, parent, false);
    if (attachToParent) {
      // addView with no params argument reuses the layout params set during inflation, so the root
      // keeps the sizes declared in the layout.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragStoryviewBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    // The labeled block ends in a return, so the code after it runs only through a break, with id
    // still holding the id that was not found.
    missingId: {
      id = R.id.anon;
      // findChildViewById searches the views below rootView, not rootView itself, and the first
      // match in child order wins. Its generic result is cast at this assignment, so a view of
      // another class under this id throws ClassCastException instead of giving null.
      SmoothCheckBox anon = ViewBindings.findChildViewById(rootView, id);
      if (anon == null) {
        break missingId;
      }

      id = R.id.ava1;
      ImageView ava1 = ViewBindings.findChildViewById(rootView, id);
      if (ava1 == null) {
        break missingId;
      }

      id = R.id.ava2;
      ImageView ava2 = ViewBindings.findChildViewById(rootView, id);
      if (ava2 == null) {
        break missingId;
      }

      id = R.id.avablock;
      RelativeLayout avablock = ViewBindings.findChildViewById(rootView, id);
      if (avablock == null) {
        break missingId;
      }

      id = R.id.back;
      FrameLayout back = ViewBindings.findChildViewById(rootView, id);
      if (back == null) {
        break missingId;
      }

      id = R.id.buttons;
      LinearLayout buttons = ViewBindings.findChildViewById(rootView, id);
      if (buttons == null) {
        break missingId;
      }

      id = R.id.comment;
      ScaleButton comment = ViewBindings.findChildViewById(rootView, id);
      if (comment == null) {
        break missingId;
      }

      id = R.id.cross;
      View cross = ViewBindings.findChildViewById(rootView, id);
      if (cross == null) {
        break missingId;
      }

      id = R.id.delblock;
      LinearLayout delblock = ViewBindings.findChildViewById(rootView, id);
      if (delblock == null) {
        break missingId;
      }

      id = R.id.deldesc;
      TextView deldesc = ViewBindings.findChildViewById(rootView, id);
      if (deldesc == null) {
        break missingId;
      }

      id = R.id.delete;
      Button delete = ViewBindings.findChildViewById(rootView, id);
      if (delete == null) {
        break missingId;
      }

      id = R.id.desc;
      LinearLayout desc = ViewBindings.findChildViewById(rootView, id);
      if (desc == null) {
        break missingId;
      }

      id = R.id.edit;
      Button edit = ViewBindings.findChildViewById(rootView, id);
      if (edit == null) {
        break missingId;
      }

      id = R.id.editblock;
      LinearLayout editblock = ViewBindings.findChildViewById(rootView, id);
      if (editblock == null) {
        break missingId;
      }

      id = R.id.editdesc;
      TextView editdesc = ViewBindings.findChildViewById(rootView, id);
      if (editdesc == null) {
        break missingId;
      }

      id = R.id.emot;
      ScaleButton emot = ViewBindings.findChildViewById(rootView, id);
      if (emot == null) {
        break missingId;
      }

      id = R.id.favor;
      ScaleButton favor = ViewBindings.findChildViewById(rootView, id);
      if (favor == null) {
        break missingId;
      }

      id = R.id.fcount;
      TextView fcount = ViewBindings.findChildViewById(rootView, id);
      if (fcount == null) {
        break missingId;
      }

      id = R.id.ficon;
      View ficon = ViewBindings.findChildViewById(rootView, id);
      if (ficon == null) {
        break missingId;
      }

      id = R.id.filter;
      RelativeLayout filter = ViewBindings.findChildViewById(rootView, id);
      if (filter == null) {
        break missingId;
      }

      id = R.id.info;
      LinearLayout info = ViewBindings.findChildViewById(rootView, id);
      if (info == null) {
        break missingId;
      }

      id = R.id.leftarrow;
      View leftarrow = ViewBindings.findChildViewById(rootView, id);
      if (leftarrow == null) {
        break missingId;
      }

      id = R.id.login;
      TextView login = ViewBindings.findChildViewById(rootView, id);
      if (login == null) {
        break missingId;
      }

      // Example: if every id up to login is found but mask_bot is not, id equals R.id.mask_bot
      // when the break runs, and the message names that id.
      id = R.id.mask_bot;
      ImageView maskBot = ViewBindings.findChildViewById(rootView, id);
      if (maskBot == null) {
        break missingId;
      }

      id = R.id.mask_top;
      ImageView maskTop = ViewBindings.findChildViewById(rootView, id);
      if (maskTop == null) {
        break missingId;
      }

      id = R.id.msgcount;
      TextView msgcount = ViewBindings.findChildViewById(rootView, id);
      if (msgcount == null) {
        break missingId;
      }

      id = R.id.opts;
      LinearLayout opts = ViewBindings.findChildViewById(rootView, id);
      if (opts == null) {
        break missingId;
      }

      id = R.id.ruleslink;
      TextView ruleslink = ViewBindings.findChildViewById(rootView, id);
      if (ruleslink == null) {
        break missingId;
      }

      id = R.id.save;
      Button save = ViewBindings.findChildViewById(rootView, id);
      if (save == null) {
        break missingId;
      }

      id = R.id.send;
      Button send = ViewBindings.findChildViewById(rootView, id);
      if (send == null) {
        break missingId;
      }

      id = R.id.sendopt;
      LinearLayout sendopt = ViewBindings.findChildViewById(rootView, id);
      if (sendopt == null) {
        break missingId;
      }

      id = R.id.svp;
      SimpleViewPager svp = ViewBindings.findChildViewById(rootView, id);
      if (svp == null) {
        break missingId;
      }

      id = R.id.wastime;
      TextView wastime = ViewBindings.findChildViewById(rootView, id);
      if (wastime == null) {
        break missingId;
      }

      // The root is cast only after all lookups pass, so a root of another class fails here with
      // ClassCastException, not with the missing-view message.
      return new FragStoryviewBinding((ClipRelativeLayout) rootView, anon, ava1, ava2, avablock,
          back, buttons, comment, cross, delblock, deldesc, delete, desc, edit, editblock, editdesc,
          emot, favor, fcount, ficon, filter, info, leftarrow, login, maskBot, maskTop, msgcount,
          opts, ruleslink, save, send, sendopt, svp, wastime);
    }
    // getResourceName gives the package, type and entry of the id that failed. Reusing the label
    // name as a variable is legal, since Java keeps labels and variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never receive a binding with absent
    // views.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
