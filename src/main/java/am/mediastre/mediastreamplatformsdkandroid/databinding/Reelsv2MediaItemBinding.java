/*
 * Holds typed, non-null references to the views of the reels media item layout: a loading
 * ProgressBar, a Media3 PlayerView, back, mute and visibility buttons with their icons, and a
 * play/pause indicator. Instances come from the inflate overloads, which inflate the layout and
 * pass its root to bind, or from calling bind on a view inflated elsewhere. bind looks up each
 * child by id once, in a fixed order, and throws a NullPointerException naming the first id it
 * cannot find, so no binding exists with a field unset. The root view must be a FrameLayout,
 * because bind casts it to one.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * ViewBinding for R.layout.reelsv2_media_item
 */
public final class Reelsv2MediaItemBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ProgressBar loadingIndicator;

  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final FrameLayout reelsBackButton;

  /**
   * Same object as the root view: bind casts the root instead of searching for it by id.
   */
  @NonNull
  public final FrameLayout reelsItemRoot;

  @NonNull
  public final FrameLayout reelsMuteButton;

  @NonNull
  public final ImageView reelsMuteIcon;

  @NonNull
  public final ImageView reelsPlayPauseIndicator;

  @NonNull
  public final FrameLayout reelsVisibilityButton;

  @NonNull
  public final ImageView reelsVisibilityIcon;

  /**
   * Private, so every instance goes through bind and its lookups first.
   */
  private Reelsv2MediaItemBinding(@NonNull FrameLayout rootView,
      @NonNull ProgressBar loadingIndicator, @NonNull PlayerView playerView,
      @NonNull FrameLayout reelsBackButton, @NonNull FrameLayout reelsItemRoot,
      @NonNull FrameLayout reelsMuteButton, @NonNull ImageView reelsMuteIcon,
      @NonNull ImageView reelsPlayPauseIndicator, @NonNull FrameLayout reelsVisibilityButton,
      @NonNull ImageView reelsVisibilityIcon) {
    this.rootView = rootView;
    this.loadingIndicator = loadingIndicator;
    this.playerView = playerView;
    this.reelsBackButton = reelsBackButton;
    this.reelsItemRoot = reelsItemRoot;
    this.reelsMuteButton = reelsMuteButton;
    this.reelsMuteIcon = reelsMuteIcon;
    this.reelsPlayPauseIndicator = reelsPlayPauseIndicator;
    this.reelsVisibilityButton = reelsVisibilityButton;
    this.reelsVisibilityIcon = reelsVisibilityIcon;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Reelsv2MediaItemBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the inflated root gets no LayoutParams from a container and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Reelsv2MediaItemBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToParent false even when attaching, so the parent only supplies
    // LayoutParams and the layout's own root, not the parent, is what reaches bind. A true
    // attachToParent with a null parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.reelsv2_media_item, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Reelsv2MediaItemBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      id = R.id.loading_indicator;
      // findChildViewById searches below rootView and returns null when no view there carries the
      // id.
      ProgressBar loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.player_view;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.reels_back_button;
      FrameLayout reelsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (reelsBackButton == null) {
        break missingId;
      }

      // Needs no null check because it is the root itself; a root that is not a FrameLayout throws
      // ClassCastException here.
      FrameLayout reelsItemRoot = (FrameLayout) rootView;

      id = R.id.reels_mute_button;
      FrameLayout reelsMuteButton = ViewBindings.findChildViewById(rootView, id);
      if (reelsMuteButton == null) {
        break missingId;
      }

      id = R.id.reels_mute_icon;
      ImageView reelsMuteIcon = ViewBindings.findChildViewById(rootView, id);
      if (reelsMuteIcon == null) {
        break missingId;
      }

      id = R.id.reels_play_pause_indicator;
      ImageView reelsPlayPauseIndicator = ViewBindings.findChildViewById(rootView, id);
      if (reelsPlayPauseIndicator == null) {
        break missingId;
      }

      id = R.id.reels_visibility_button;
      FrameLayout reelsVisibilityButton = ViewBindings.findChildViewById(rootView, id);
      if (reelsVisibilityButton == null) {
        break missingId;
      }

      id = R.id.reels_visibility_icon;
      ImageView reelsVisibilityIcon = ViewBindings.findChildViewById(rootView, id);
      if (reelsVisibilityIcon == null) {
        break missingId;
      }

      // When several views are absent, only the first in this lookup order is reported.
      return new Reelsv2MediaItemBinding((FrameLayout) rootView, loadingIndicator, playerView,
          reelsBackButton, reelsItemRoot, reelsMuteButton, reelsMuteIcon, reelsPlayPauseIndicator,
          reelsVisibilityButton, reelsVisibilityIcon);
    }
    // id still holds the failed lookup's value; getResourceName expands it into the full
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
