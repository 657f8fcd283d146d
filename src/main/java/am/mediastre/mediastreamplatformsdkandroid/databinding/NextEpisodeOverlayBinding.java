/*
 * Binds the next_episode_overlay layout, whose RelativeLayout root holds a next-episode TextView,
 * a FrameLayout container, a plain View used as an animation fill and a watch-credits Button.
 * inflate builds the tree and passes it to bind. bind checks four children by id and then calls
 * the private constructor; the resulting object only keeps the references.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class NextEpisodeOverlayBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView btnNextEpisode;

  @NonNull
  public final FrameLayout nextEpisodeContainer;

  /**
   * Not a child: bind fills it with the root itself, so it is the same object getRoot returns.
   */
  @NonNull
  public final RelativeLayout nextEpisodeOverlayContainer;

  @NonNull
  public final View watchCreditsAnimationFill;

  @NonNull
  public final Button watchCreditsContainer;

  private NextEpisodeOverlayBinding(@NonNull RelativeLayout rootView,
      @NonNull TextView btnNextEpisode, @NonNull FrameLayout nextEpisodeContainer,
      @NonNull RelativeLayout nextEpisodeOverlayContainer,
      @NonNull View watchCreditsAnimationFill, @NonNull Button watchCreditsContainer) {
    this.rootView = rootView;
    this.btnNextEpisode = btnNextEpisode;
    this.nextEpisodeContainer = nextEpisodeContainer;
    this.nextEpisodeOverlayContainer = nextEpisodeOverlayContainer;
    this.watchCreditsAnimationFill = watchCreditsAnimationFill;
    this.watchCreditsContainer = watchCreditsContainer;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static NextEpisodeOverlayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static NextEpisodeOverlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params here; with attachToParent true, a null parent makes
    // addView below throw NullPointerException.
    View root = inflater.inflate(R.layout.next_episode_overlay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static NextEpisodeOverlayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is assigned before each search, so a break leaves it naming the first missing view. The
    // search order is btn_next_episode, next_episode_container, watch_credits_animation_fill, then
    // watch_credits_container.
    missingId: {
      id = R.id.btn_next_episode;
      TextView btnNextEpisode = ViewBindings.findChildViewById(rootView, id);
      if (btnNextEpisode == null) {
        break missingId;
      }

      id = R.id.next_episode_container;
      FrameLayout nextEpisodeContainer = ViewBindings.findChildViewById(rootView, id);
      if (nextEpisodeContainer == null) {
        break missingId;
      }

      // Taken straight from rootView with no lookup, so it can never take the missing-view path. A
      // root of another type throws ClassCastException here, before the last two lookups run.
      RelativeLayout nextEpisodeOverlayContainer = (RelativeLayout) rootView;

      id = R.id.watch_credits_animation_fill;
      View watchCreditsAnimationFill = ViewBindings.findChildViewById(rootView, id);
      if (watchCreditsAnimationFill == null) {
        break missingId;
      }

      id = R.id.watch_credits_container;
      Button watchCreditsContainer = ViewBindings.findChildViewById(rootView, id);
      if (watchCreditsContainer == null) {
        break missingId;
      }

      return new NextEpisodeOverlayBinding((RelativeLayout) rootView, btnNextEpisode,
          nextEpisodeContainer, nextEpisodeOverlayContainer, watchCreditsAnimationFill,
          watchCreditsContainer);
    }
    // The message carries the package:type/entry name of whichever id was being searched when the
    // break happened.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
