/*
 * Gives typed access to an inflated layout whose RelativeLayout root is the only view exposed. No
 * child lookups happen, so bind only checks the root for null and casts it.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class DaiClickerBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Refers to the same object as rootView.
   */
  @NonNull
  public final RelativeLayout daiClickerLayout;

  private DaiClickerBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout daiClickerLayout) {
    this.rootView = rootView;
    this.daiClickerLayout = daiClickerLayout;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DaiClickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DaiClickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is left to addView below, which needs a non-null parent when attachToParent is
    // true.
    View root = inflater.inflate(R.layout.dai_clicker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DaiClickerBinding bind(@NonNull View rootView) {
    // Without any child lookups, this null check is the only failure bind reports with a message.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a RelativeLayout throws ClassCastException here.
    RelativeLayout daiClickerLayout = (RelativeLayout) rootView;

    return new DaiClickerBinding((RelativeLayout) rootView, daiClickerLayout);
  }
}
