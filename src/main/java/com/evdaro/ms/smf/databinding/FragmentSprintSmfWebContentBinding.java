/*
 * Binds the fragment_sprint_smf_web_content layout, holding the helpProgressBar progress bar and
 * the sprintSmfContentWebview web view under a RelativeLayout root. Both inflate overloads end in
 * bind, which resolves each child by id, throws if either is absent, and wraps them in a new
 * instance whose fields never change afterwards.
 */
package com.evdaro.ms.smf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdaro.ms.smf.R;

public final class FragmentSprintSmfWebContentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ProgressBar helpProgressBar;

  @NonNull
  public final WebView sprintSmfContentWebview;

  private FragmentSprintSmfWebContentBinding(@NonNull RelativeLayout rootView,
      @NonNull ProgressBar helpProgressBar, @NonNull WebView sprintSmfContentWebview) {
    this.rootView = rootView;
    this.helpProgressBar = helpProgressBar;
    this.sprintSmfContentWebview = sprintSmfContentWebview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSprintSmfWebContentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSprintSmfWebContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_sprint_smf_web_content, parent, false);
    // Attaching is a separate step after inflation and requires parent to be non-null.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSprintSmfWebContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The progress bar is checked first, so if both views are missing, only help_progress_bar is
    // named in the exception.
    missingId: {
      id = R.id.help_progress_bar;
      ProgressBar helpProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (helpProgressBar == null) {
        break missingId;
      }

      id = R.id.sprint_smf_content_webview;
      WebView sprintSmfContentWebview = ViewBindings.findChildViewById(rootView, id);
      if (sprintSmfContentWebview == null) {
        break missingId;
      }

      // Casting to RelativeLayout matches the getRoot return type; a differently typed root view
      // throws ClassCastException.
      return new FragmentSprintSmfWebContentBinding((RelativeLayout) rootView, helpProgressBar,
          sprintSmfContentWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
