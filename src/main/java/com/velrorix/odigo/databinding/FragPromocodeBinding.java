/*
 * Gives typed, final references to the views of the frag_promocode layout. inflate inflates that
 * layout, optionally adds it to a parent, and passes the root to bind. bind looks up each child id
 * and builds the binding only if all of them are found; otherwise it throws with the first absent
 * id.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.Toolbar;

/**
 * A binding-class that holds a reference to all defined Views in the layout file,
 * and provides a single place to access them all.
 */
public final class FragPromocodeBinding implements ViewBinding {
  /**
   * Root of the layout; bind casts the given view to ClipRelativeLayout only after all of the
   * child lookups succeed.
   */
  @NonNull
  private final ClipRelativeLayout rootView;

  @NonNull
  public final CardView card;

  @NonNull
  public final EditText code;

  @NonNull
  public final RelativeLayout codepanel;

  @NonNull
  public final Button confirm;

  @NonNull
  public final View hl3;

  @NonNull
  public final ImageView pikcha;

  @NonNull
  public final TextView shapka;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Only bind calls this constructor, so every argument has already been checked for null; the
   * parameter order must match that call.
   */
  private FragPromocodeBinding(@NonNull ClipRelativeLayout rootView, @NonNull CardView card,
      @NonNull EditText code, @NonNull RelativeLayout codepanel, @NonNull Button confirm,
      @NonNull View hl3, @NonNull ImageView pikcha, @NonNull TextView shapka,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.card = card;
    this.code = code;
    this.codepanel = codepanel;
    this.confirm = confirm;
    this.hl3 = hl3;
    this.pikcha = pikcha;
    this.shapka = shapka;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragPromocodeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates without attaching and then adds the root to parent itself when asked, so parent must
   * be non-null whenever attachToParent is true.
   */
  @NonNull
  public static FragPromocodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.frag_promocode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragPromocodeBinding bind(@NonNull View rootView) {
    // After a break, id still holds the id whose lookup returned null, and that value is used to
    // build the error message.
    int id;
    missingId: {
      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      // Each lookup is cast to its declared type on assignment, so a view of the wrong class
      // throws ClassCastException instead of being reported as missing.
      id = R.id.code;
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.codepanel;
      RelativeLayout codepanel = ViewBindings.findChildViewById(rootView, id);
      if (codepanel == null) {
        break missingId;
      }

      id = R.id.confirm;
      Button confirm = ViewBindings.findChildViewById(rootView, id);
      if (confirm == null) {
        break missingId;
      }

      id = R.id.hl3;
      View hl3 = ViewBindings.findChildViewById(rootView, id);
      if (hl3 == null) {
        break missingId;
      }

      id = R.id.pikcha;
      ImageView pikcha = ViewBindings.findChildViewById(rootView, id);
      if (pikcha == null) {
        break missingId;
      }

      id = R.id.shapka;
      TextView shapka = ViewBindings.findChildViewById(rootView, id);
      if (shapka == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Construction is reached only when all of the lookups above have returned views.
      return new FragPromocodeBinding((ClipRelativeLayout) rootView, card, code, codepanel, confirm,
          hl3, pikcha, shapka, toolbar);
    }
    // Turns the numeric id into a name of the form package:id/code so the exception message
    // identifies which view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
