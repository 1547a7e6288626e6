/*
 * Binds the fragment_sprint_smf_address_entry layout, whose only required child is the
 * sprintSmfVowifiWebview web view under a LinearLayout root. Inflate creates the tree and passes
 * its root to bind, which looks the web view up by id and either wraps both views in a new
 * instance or throws.
 */
package com.evdaro.ms.smf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdaro.ms.smf.R;

public final class FragmentSprintSmfAddressEntryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final WebView sprintSmfVowifiWebview;

  private FragmentSprintSmfAddressEntryBinding(@NonNull LinearLayout rootView,
      @NonNull WebView sprintSmfVowifiWebview) {
    this.rootView = rootView;
    this.sprintSmfVowifiWebview = sprintSmfVowifiWebview;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSprintSmfAddressEntryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSprintSmfAddressEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attach false even when the caller asks to attach, so the view is added by the
    // explicit addView below; a true flag needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_sprint_smf_address_entry, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSprintSmfAddressEntryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // With one lookup, the break can only come from a missing web view, and the message then names
    // sprint_smf_vowifi_webview.
    missingId: {
      id = R.id.sprint_smf_vowifi_webview;
      WebView sprintSmfVowifiWebview = ViewBindings.findChildViewById(rootView, id);
      if (sprintSmfVowifiWebview == null) {
        break missingId;
      }

      return new FragmentSprintSmfAddressEntryBinding((LinearLayout) rootView, sprintSmfVowifiWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
