/*
 * Binds the fragment_sprint_smf_qs_content layout, which holds a scroll view, a title and
 * description text view, an icon image view and two buttons under a RelativeLayout root. The
 * inflate overloads create that tree and hand its root to bind. bind looks up all six children by
 * id in a fixed order and builds the instance only when every one is present. Callers then reach
 * the views through the public final fields and the container through getRoot.
 */
package com.evdaro.ms.smf.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.evdaro.ms.smf.R;

public final class FragmentSprintSmfQsContentBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ScrollView qsContent;

  @NonNull
  public final TextView sprintSmfQsContentDesc;

  @NonNull
  public final ImageView sprintSmfQsContentIcon;

  @NonNull
  public final Button sprintSmfQsContentSkip;

  @NonNull
  public final TextView sprintSmfQsContentTitle;

  @NonNull
  public final Button sprintSmfQsPrimaryAction;

  /**
   * Private so instances come only from bind, which has already checked all six views.
   */
  private FragmentSprintSmfQsContentBinding(@NonNull RelativeLayout rootView,
      @NonNull ScrollView qsContent, @NonNull TextView sprintSmfQsContentDesc,
      @NonNull ImageView sprintSmfQsContentIcon, @NonNull Button sprintSmfQsContentSkip,
      @NonNull TextView sprintSmfQsContentTitle, @NonNull Button sprintSmfQsPrimaryAction) {
    this.rootView = rootView;
    this.qsContent = qsContent;
    this.sprintSmfQsContentDesc = sprintSmfQsContentDesc;
    this.sprintSmfQsContentIcon = sprintSmfQsContentIcon;
    this.sprintSmfQsContentSkip = sprintSmfQsContentSkip;
    this.sprintSmfQsContentTitle = sprintSmfQsContentTitle;
    this.sprintSmfQsPrimaryAction = sprintSmfQsPrimaryAction;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSprintSmfQsContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSprintSmfQsContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params during inflation; the view is attached only by addView
    // below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_sprint_smf_qs_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSprintSmfQsContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in the order listed and stop at the first null, so only one missing id is
    // reported even if several are absent. For example, if the icon and the skip button are both
    // missing, the break happens with id equal to R.id.sprint_smf_qs_content_icon, and the skip
    // button is never looked up.
    missingId: {
      id = R.id.qs_content;
      ScrollView qsContent = ViewBindings.findChildViewById(rootView, id);
      if (qsContent == null) {
        break missingId;
      }

      id = R.id.sprint_smf_qs_content_desc;
      TextView sprintSmfQsContentDesc = ViewBindings.findChildViewById(rootView, id);
      if (sprintSmfQsContentDesc == null) {
        break missingId;
      }

      id = R.id.sprint_smf_qs_content_icon;
      ImageView sprintSmfQsContentIcon = ViewBindings.findChildViewById(rootView, id);
      if (sprintSmfQsContentIcon == null) {
        break missingId;
      }

      id = R.id.sprint_smf_qs_content_skip;
      Button sprintSmfQsContentSkip = ViewBindings.findChildViewById(rootView, id);
      if (sprintSmfQsContentSkip == null) {
        break missingId;
      }

      id = R.id.sprint_smf_qs_content_title;
      TextView sprintSmfQsContentTitle = ViewBindings.findChildViewById(rootView, id);
      if (sprintSmfQsContentTitle == null) {
        break missingId;
      }

      id = R.id.sprint_smf_qs_primary_action;
      Button sprintSmfQsPrimaryAction = ViewBindings.findChildViewById(rootView, id);
      if (sprintSmfQsPrimaryAction == null) {
        break missingId;
      }

      return new FragmentSprintSmfQsContentBinding((RelativeLayout) rootView, qsContent,
          sprintSmfQsContentDesc, sprintSmfQsContentIcon, sprintSmfQsContentSkip,
          sprintSmfQsContentTitle, sprintSmfQsPrimaryAction);
    }
    // The message is Missing required view with ID: followed by the package-qualified name, ending
    // in id/sprint_smf_qs_content_icon in the case above.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
