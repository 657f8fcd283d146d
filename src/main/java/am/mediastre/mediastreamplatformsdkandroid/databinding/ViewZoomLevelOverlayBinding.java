/*
 * Binds the zoom level overlay, whose whole layout is one TextView, so the root and
 * zoomLevelTextView are the same object and bind looks nothing up by id.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

/**
 * ViewBinding for R.layout.view_zoom_level_overlay
 */
public final class ViewZoomLevelOverlayBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  /**
   * Alias of the root view, set by casting the root in bind.
   */
  @NonNull
  public final TextView zoomLevelTextView;

  private ViewZoomLevelOverlayBinding(@NonNull TextView rootView,
      @NonNull TextView zoomLevelTextView) {
    this.rootView = rootView;
    this.zoomLevelTextView = zoomLevelTextView;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewZoomLevelOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewZoomLevelOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.view_zoom_level_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewZoomLevelOverlayBinding bind(@NonNull View rootView) {
    // Needed because casting null succeeds: without this check a null root would yield a binding
    // whose fields are both null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a TextView throws ClassCastException here.
    TextView zoomLevelTextView = (TextView) rootView;

    return new ViewZoomLevelOverlayBinding((TextView) rootView, zoomLevelTextView);
  }
}
