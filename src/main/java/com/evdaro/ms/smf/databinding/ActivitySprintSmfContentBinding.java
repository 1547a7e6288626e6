/*
 * Binds the activity_sprint_smf_content layout: inflate builds the tree, optionally adds it to a
 * parent, and hands the root to bind, which finds the progress bar and the sprintSmfMainContent
 * frame by id. The instance then exposes those two views as final fields and returns the
 * RelativeLayout root from getRoot. bind throws rather than returning a partial binding.
 */
package com.evdaro.ms.smf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdaro.ms.smf.R;

public final class ActivitySprintSmfContentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final FrameLayout sprintSmfMainContent;

  private ActivitySprintSmfContentBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar progressBar, @NonNull FrameLayout sprintSmfMainContent) {
    this.rootView = rootView;
    this.progressBar = progressBar;
    this.sprintSmfMainContent = sprintSmfMainContent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySprintSmfContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflating without a parent means the root gets no layout params from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySprintSmfContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_sprint_smf_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySprintSmfContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup overwrites id before it is checked, so breaking out leaves id set to the view
    // that was missing, and the code after the block reports that one.
    missingId: {
      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.sprint_smf_main_content;
      FrameLayout sprintSmfMainContent = ViewBindings.findChildViewById(rootView, id);
      if (sprintSmfMainContent == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a RelativeLayout; another root type would throw
      // ClassCastException here.
      return new ActivitySprintSmfContentBinding((RelativeLayout) rootView, progressBar,
          sprintSmfMainContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
