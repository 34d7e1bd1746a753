/*
 * Gives typed access to the twenty views of the frag_invitecode layout, among them an EditText, a
 * confirm Button, a ProgressBar, two ScaleButtons and a ScrollView. The inflate overloads build
 * the layout and pass its root to bind. bind looks the twenty ids up one after another and
 * constructs the binding only when every one is present. Otherwise it throws a
 * NullPointerException naming the first missing id. The root is cast to ClipRelativeLayout and all
 * fields are final, so a binding keeps pointing at the view tree it was bound to.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.toolkit.ui.ctls.ClipRelativeLayout;
import com.velrorix.toolkit.ui.ctls.ScaleButton;
import com.velrorix.toolkit.ui.ctls.Toolbar;

public final class FragInvitecodeBinding implements ViewBinding {
  @NonNull
  private final ClipRelativeLayout rootView;

  /**
   * bgg, bgg2, codeclickarea and hl3 are declared as plain View, so only View methods are
   * available on them without a further cast.
   */
  @NonNull
  public final View bgg;

  @NonNull
  public final View bgg2;

  @NonNull
  public final LinearLayout camb;

  @NonNull
  public final CardView card;

  @NonNull
  public final ProgressBar checkpb;

  @NonNull
  public final EditText code;

  /**
   * codeBtnCamera and codehelp are toolkit ScaleButton controls rather than framework buttons. The
   * field names are camelCase forms of snake_case ids: code_btn_camera, code_info and
   * code_info_text.
   */
  @NonNull
  public final ScaleButton codeBtnCamera;

  @NonNull
  public final LinearLayout codeInfo;

  @NonNull
  public final TextView codeInfoText;

  @NonNull
  public final View codeclickarea;

  @NonNull
  public final ScaleButton codehelp;

  @NonNull
  public final LinearLayout codelabel;

  @NonNull
  public final RelativeLayout codepanel;

  @NonNull
  public final Button confirm;

  @NonNull
  public final View hl3;

  @NonNull
  public final ScrollView p1;

  @NonNull
  public final ImageView pikcha;

  @NonNull
  public final TextView shapka;

  @NonNull
  public final TextView timertext;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Parameters follow the alphabetical order of the layout ids, and bind must pass the found views
   * in that same order. Several parameters share a type, for example four View and three TextView,
   * so swapping two of them would still compile but would wire fields to the wrong views.
   */
  private FragInvitecodeBinding(@NonNull ClipRelativeLayout rootView, @NonNull View bgg,
      @NonNull View bgg2, @NonNull LinearLayout camb, @NonNull CardView card,
      @NonNull ProgressBar checkpb, @NonNull EditText code, @NonNull ScaleButton codeBtnCamera,
      @NonNull LinearLayout codeInfo, @NonNull TextView codeInfoText,
      @NonNull View codeclickarea, @NonNull ScaleButton codehelp,
      @NonNull LinearLayout codelabel, @NonNull RelativeLayout codepanel, @NonNull Button confirm,
      @NonNull View hl3, @NonNull ScrollView p1, @NonNull ImageView pikcha,
      @NonNull TextView shapka, @NonNull TextView timertext, @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.bgg = bgg;
    this.bgg2 = bgg2;
    this.camb = camb;
    this.card = card;
    this.checkpb = checkpb;
    this.code = code;
    this.codeBtnCamera = codeBtnCamera;
    this.codeInfo = codeInfo;
    this.codeInfoText = codeInfoText;
    this.codeclickarea = codeclickarea;
    this.codehelp = codehelp;
    this.codelabel = codelabel;
    this.codepanel = codepanel;
    this.confirm = confirm;
    this.hl3 = hl3;
    this.p1 = p1;
    this.pikcha = pikcha;
    this.shapka = shapka;
    this.timertext = timertext;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ClipRelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragInvitecodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the root gets no parent layout params and stays detached until
    // the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragInvitecodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches by itself; the explicit addView runs only when attachToParent is
    // true, and parent must then be non-null or the call fails.
    View root = inflater.inflate(R.layout.frag_invitecode, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragInvitecodeBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that could not be found.
    int id;
    // The lookups run in alphabetical id order, so when several views are absent the message names
    // the alphabetically first. For example, if checkpb and timertext were both missing, the break
    // happens at the fifth lookup with id equal to R.id.checkpb.
    missingId: {
      id = R.id.bgg;
      View bgg = ViewBindings.findChildViewById(rootView, id);
      if (bgg == null) {
        break missingId;
      }

      id = R.id.bgg2;
      View bgg2 = ViewBindings.findChildViewById(rootView, id);
      if (bgg2 == null) {
        break missingId;
      }

      id = R.id.camb;
      LinearLayout camb = ViewBindings.findChildViewById(rootView, id);
      if (camb == null) {
        break missingId;
      }

      id = R.id.card;
      CardView card = ViewBindings.findChildViewById(rootView, id);
      if (card == null) {
        break missingId;
      }

      id = R.id.checkpb;
      ProgressBar checkpb = ViewBindings.findChildViewById(rootView, id);
      if (checkpb == null) {
        break missingId;
      }

      id = R.id.code;
      // findChildViewById is generic, and its result is cast to the declared type on assignment. A
      // view with this id but of another class therefore throws ClassCastException before the null
      // check is reached.
      EditText code = ViewBindings.findChildViewById(rootView, id);
      if (code == null) {
        break missingId;
      }

      id = R.id.code_btn_camera;
      ScaleButton codeBtnCamera = ViewBindings.findChildViewById(rootView, id);
      if (codeBtnCamera == null) {
        break missingId;
      }

      id = R.id.code_info;
      LinearLayout codeInfo = ViewBindings.findChildViewById(rootView, id);
      if (codeInfo == null) {
        break missingId;
      }

      id = R.id.code_info_text;
      TextView codeInfoText = ViewBindings.findChildViewById(rootView, id);
      if (codeInfoText == null) {
        break missingId;
      }

      id = R.id.codeclickarea;
      View codeclickarea = ViewBindings.findChildViewById(rootView, id);
      if (codeclickarea == null) {
        break missingId;
      }

      id = R.id.codehelp;
      ScaleButton codehelp = ViewBindings.findChildViewById(rootView, id);
      if (codehelp == null) {
        break missingId;
      }

      id = R.id.codelabel;
      LinearLayout codelabel = ViewBindings.findChildViewById(rootView, id);
      if (codelabel == null) {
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

      id = R.id.p1;
      ScrollView p1 = ViewBindings.findChildViewById(rootView, id);
      if (p1 == null) {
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

      id = R.id.timertext;
      TextView timertext = ViewBindings.findChildViewById(rootView, id);
      if (timertext == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after all twenty checks pass; the cast of rootView throws ClassCastException
      // if the layout root is not a ClipRelativeLayout.
      return new FragInvitecodeBinding((ClipRelativeLayout) rootView, bgg, bgg2, camb, card,
          checkpb, code, codeBtnCamera, codeInfo, codeInfoText, codeclickarea, codehelp, codelabel,
          codepanel, confirm, hl3, p1, pikcha, shapka, timertext, toolbar);
    }
    // id still holds the value from the lookup that failed, and getResourceName converts it to a
    // readable resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
