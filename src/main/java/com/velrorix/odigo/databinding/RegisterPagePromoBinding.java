/*
 * Gives typed access to the views of the register_page_promo layout. Both inflate overloads build
 * the view tree and hand it to bind. bind looks up the nine required children by id in declaration
 * order, then passes them with the root to the private constructor; it also accepts a tree
 * inflated elsewhere. After construction every public field points into the tree that getRoot
 * returns.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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

public final class RegisterPagePromoBinding implements ViewBinding {
  /**
   * bind casts the view it is given to RelativeLayout, so a layout whose root is another class
   * fails there with ClassCastException.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final FrameLayout btnarea;

  @NonNull
  public final Button confirm;

  @NonNull
  public final View hl3;

  @NonNull
  public final Button next;

  @NonNull
  public final LinearLayout p1;

  @NonNull
  public final ImageView pikcha;

  @NonNull
  public final Button prev;

  @NonNull
  public final EditText promo;

  @NonNull
  public final TextView shapka;

  private RegisterPagePromoBinding(@NonNull RelativeLayout rootView, @NonNull FrameLayout btnarea,
      @NonNull Button confirm, @NonNull View hl3, @NonNull Button next, @NonNull LinearLayout p1,
      @NonNull ImageView pikcha, @NonNull Button prev, @NonNull EditText promo,
      @NonNull TextView shapka) {
    this.rootView = rootView;
    this.btnarea = btnarea;
    this.confirm = confirm;
    this.hl3 = hl3;
    this.next = next;
    this.p1 = p1;
    this.pikcha = pikcha;
    this.prev = prev;
    this.promo = promo;
    this.shapka = shapka;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RegisterPagePromoBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false returns the tree detached, with no parent to supply layout
    // parameters for its root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RegisterPagePromoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so the inflater returns the layout's own root, which bind
    // needs, rather than the parent; the parent only supplies layout parameters. Attaching is done
    // by hand afterwards, and with attachToParent true a null parent throws NullPointerException
    // at addView.
    View root = inflater.inflate(R.layout.register_page_promo, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RegisterPagePromoBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before searching, so breaking out leaves id naming the first view not
    // found; if confirm and prev were both absent, only confirm would be reported.
    missingId: {
      id = R.id.btnarea;
      FrameLayout btnarea = ViewBindings.findChildViewById(rootView, id);
      if (btnarea == null) {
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

      id = R.id.next;
      Button next = ViewBindings.findChildViewById(rootView, id);
      if (next == null) {
        break missingId;
      }

      id = R.id.p1;
      LinearLayout p1 = ViewBindings.findChildViewById(rootView, id);
      if (p1 == null) {
        break missingId;
      }

      id = R.id.pikcha;
      ImageView pikcha = ViewBindings.findChildViewById(rootView, id);
      if (pikcha == null) {
        break missingId;
      }

      id = R.id.prev;
      Button prev = ViewBindings.findChildViewById(rootView, id);
      if (prev == null) {
        break missingId;
      }

      id = R.id.promo;
      EditText promo = ViewBindings.findChildViewById(rootView, id);
      if (promo == null) {
        break missingId;
      }

      id = R.id.shapka;
      TextView shapka = ViewBindings.findChildViewById(rootView, id);
      if (shapka == null) {
        break missingId;
      }

      return new RegisterPagePromoBinding((RelativeLayout) rootView, btnarea, confirm, hl3, next,
          p1, pikcha, prev, promo, shapka);
    }
    // Reached only through a break; the numeric id becomes its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
