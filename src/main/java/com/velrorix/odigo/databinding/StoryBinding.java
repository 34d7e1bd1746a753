/*
 * Gives typed access to the fourteen child views of the story layout under a FrameLayout root.
 * Besides platform widgets it holds two ScaleButton fields and a TagView, which the lookup treats
 * like any other view. inflate builds the tree and passes it to bind, which finds every child by
 * id in declaration order and throws if one is absent; otherwise it builds the instance. The
 * resource ids edit_text and edit_title appear as the camel-case fields editText and editTitle.
 */
package com.velrorix.odigo.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.velrorix.odigo.R;
import com.velrorix.odigo.ctls.TagView;
import com.velrorix.toolkit.ui.ctls.ScaleButton;

public final class StoryBinding implements ViewBinding {
  /**
   * Only reachable through getRoot; it is the same object as the view passed to bind, cast to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout content;

  /**
   * Bound to R.id.edit_text and typed as ScaleButton; the TextView named text is a separate view
   * under R.id.text.
   */
  @NonNull
  public final ScaleButton editText;

  @NonNull
  public final ScaleButton editTitle;

  @NonNull
  public final LinearLayout emos;

  @NonNull
  public final RelativeLayout lastpage;

  @NonNull
  public final TextView lasttext;

  @NonNull
  public final Button newstory;

  @NonNull
  public final Button resetb;

  @NonNull
  public final TextView selcat;

  @NonNull
  public final ScrollView story;

  @NonNull
  public final TagView tags;

  @NonNull
  public final TextView tempinfo;

  @NonNull
  public final TextView text;

  @NonNull
  public final TextView title;

  private StoryBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout content,
      @NonNull ScaleButton editText, @NonNull ScaleButton editTitle, @NonNull LinearLayout emos,
      @NonNull RelativeLayout lastpage, @NonNull TextView lasttext, @NonNull Button newstory,
      @NonNull Button resetb, @NonNull TextView selcat, @NonNull ScrollView story,
      @NonNull TagView tags, @NonNull TextView tempinfo, @NonNull TextView text,
      @NonNull TextView title) {
    this.rootView = rootView;
    this.content = content;
    this.editText = editText;
    this.editTitle = editTitle;
    this.emos = emos;
    this.lastpage = lastpage;
    this.lasttext = lasttext;
    this.newstory = newstory;
    this.resetb = resetb;
    this.selcat = selcat;
    this.story = story;
    this.tags = tags;
    this.tempinfo = tempinfo;
    this.text = text;
    this.title = title;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static StoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Returns a detached tree; the caller must add getRoot to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static StoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false the inflater returns the story root itself, which is what bind must
    // receive; the parent only contributes layout parameters. If attachToParent is true and parent
    // is null, addView throws NullPointerException.
    View root = inflater.inflate(R.layout.story, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static StoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Fourteen lookups run in field order, from content to title, and the first miss breaks out
    // with id left on that view; later views are never searched. A view found under an id but of
    // another class, such as a plain View under R.id.tags, fails the typed assignment with
    // ClassCastException instead.
    missingId: {
      id = R.id.content;
      LinearLayout content = ViewBindings.findChildViewById(rootView, id);
      if (content == null) {
        break missingId;
      }

      id = R.id.edit_text;
      ScaleButton editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.edit_title;
      ScaleButton editTitle = ViewBindings.findChildViewById(rootView, id);
      if (editTitle == null) {
        break missingId;
      }

      id = R.id.emos;
      LinearLayout emos = ViewBindings.findChildViewById(rootView, id);
      if (emos == null) {
        break missingId;
      }

      id = R.id.lastpage;
      RelativeLayout lastpage = ViewBindings.findChildViewById(rootView, id);
      if (lastpage == null) {
        break missingId;
      }

      id = R.id.lasttext;
      TextView lasttext = ViewBindings.findChildViewById(rootView, id);
      if (lasttext == null) {
        break missingId;
      }

      id = R.id.newstory;
      Button newstory = ViewBindings.findChildViewById(rootView, id);
      if (newstory == null) {
        break missingId;
      }

      id = R.id.resetb;
      Button resetb = ViewBindings.findChildViewById(rootView, id);
      if (resetb == null) {
        break missingId;
      }

      id = R.id.selcat;
      TextView selcat = ViewBindings.findChildViewById(rootView, id);
      if (selcat == null) {
        break missingId;
      }

      id = R.id.story;
      ScrollView story = ViewBindings.findChildViewById(rootView, id);
      if (story == null) {
        break missingId;
      }

      id = R.id.tags;
      TagView tags = ViewBindings.findChildViewById(rootView, id);
      if (tags == null) {
        break missingId;
      }

      id = R.id.tempinfo;
      TextView tempinfo = ViewBindings.findChildViewById(rootView, id);
      if (tempinfo == null) {
        break missingId;
      }

      id = R.id.text;
      TextView text = ViewBindings.findChildViewById(rootView, id);
      if (text == null) {
        break missingId;
      }

      id = R.id.title;
      TextView title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups succeed; the root must be a FrameLayout for this
      // cast.
      return new StoryBinding((FrameLayout) rootView, content, editText, editTitle, emos, lastpage,
          lasttext, newstory, resetb, selcat, story, tags, tempinfo, text, title);
    }
    // Built from the id left by the failing step, so the message names exactly one resource.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
