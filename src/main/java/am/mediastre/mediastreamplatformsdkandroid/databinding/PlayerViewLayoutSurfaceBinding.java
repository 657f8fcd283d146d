/*
 * Binds player_view_layout_surface, another layout whose root is a media3 PlayerView. bind wraps
 * that root directly, so this class behaves like the other PlayerView binding but points at this
 * layout resource.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;

public final class PlayerViewLayoutSurfaceBinding implements ViewBinding {
  @NonNull
  private final PlayerView rootView;

  /**
   * Holds the root itself; getRoot and this field return one object.
   */
  @NonNull
  public final PlayerView playerView;

  private PlayerViewLayoutSurfaceBinding(@NonNull PlayerView rootView,
      @NonNull PlayerView playerView) {
    this.rootView = rootView;
    this.playerView = playerView;
  }

  @Override
  @NonNull
  public PlayerView getRoot() {
    return rootView;
  }

  @NonNull
  public static PlayerViewLayoutSurfaceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PlayerViewLayoutSurfaceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent gives only layout params; attaching waits for addView, which needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.player_view_layout_surface, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PlayerViewLayoutSurfaceBinding bind(@NonNull View rootView) {
    // Fails fast on a null root with NullPointerException naming rootView. Otherwise the cast
    // below throws ClassCastException for any non-PlayerView root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    PlayerView playerView = (PlayerView) rootView;

    return new PlayerViewLayoutSurfaceBinding((PlayerView) rootView, playerView);
  }
}
