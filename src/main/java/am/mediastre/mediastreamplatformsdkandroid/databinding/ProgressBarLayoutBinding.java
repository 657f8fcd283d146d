/*
 * Binds progress_bar_layout, a layout made of one ProgressBar that is also its root; inflate
 * creates it and bind wraps it without searching for children.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class ProgressBarLayoutBinding implements ViewBinding {
  @NonNull
  private final ProgressBar rootView;

  /**
   * Identical to rootView; this layout has no child lookups.
   */
  @NonNull
  public final ProgressBar progressBarView;

  private ProgressBarLayoutBinding(@NonNull ProgressBar rootView,
      @NonNull ProgressBar progressBarView) {
    this.rootView = rootView;
    this.progressBarView = progressBarView;
  }

  @Override
  @NonNull
  public ProgressBar getRoot() {
    return rootView;
  }

  @NonNull
  public static ProgressBarLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ProgressBarLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Parent only provides layout params; when attachToParent is true it must be non-null for
    // addView below.
    View root = inflater.inflate(R.layout.progress_bar_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ProgressBarLayoutBinding bind(@NonNull View rootView) {
    // An explicit null check throws NullPointerException naming rootView. A non-null root that is
    // not a ProgressBar then fails the cast with ClassCastException instead.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    ProgressBar progressBarView = (ProgressBar) rootView;

    return new ProgressBarLayoutBinding((ProgressBar) rootView, progressBarView);
  }
}
