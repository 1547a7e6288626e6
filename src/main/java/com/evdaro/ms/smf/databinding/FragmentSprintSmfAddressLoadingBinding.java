/*
 * Binds the fragment_sprint_smf_address_loading layout, keeping its RelativeLayout root and the
 * sprintSmfVowifiConfiguringText text view as final fields. The inflate overloads build the tree,
 * attach it to a parent when asked, and delegate to bind, which finds the text view by id and
 * throws if the layout lacks it.
 */
package com.evdaro.ms.smf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdaro.ms.smf.R;

public final class FragmentSprintSmfAddressLoadingBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView sprintSmfVowifiConfiguringText;

  /**
   * Only bind calls this, after checking the text view is non-null.
   */
  private FragmentSprintSmfAddressLoadingBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView sprintSmfVowifiConfiguringText) {
    this.rootView = rootView;
    this.sprintSmfVowifiConfiguringText = sprintSmfVowifiConfiguringText;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSprintSmfAddressLoadingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSprintSmfAddressLoadingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; attaching happens only through addView when the
    // flag is true.
    View root = inflater.inflate(R.layout.fragment_sprint_smf_address_loading, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSprintSmfAddressLoadingBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      id = R.id.sprint_smf_vowifi_configuring_text;
      TextView sprintSmfVowifiConfiguringText = ViewBindings.findChildViewById(rootView, id);
      if (sprintSmfVowifiConfiguringText == null) {
        break missingId;
      }

      return new FragmentSprintSmfAddressLoadingBinding((RelativeLayout) rootView,
          sprintSmfVowifiConfiguringText);
    }
    // getResourceName turns the int id into a readable name of the form
    // package:id/sprint_smf_vowifi_configuring_text, which is appended to the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
