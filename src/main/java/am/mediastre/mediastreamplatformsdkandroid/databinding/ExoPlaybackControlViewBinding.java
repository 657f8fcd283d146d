/*
 * Binds the view tree of the exo_playback_control_view layout to typed, named fields so that
 * player-control code can reach each button, label, seek bar and container without repeated
 * lookups. The inflate overloads create the tree and pass it to bind, which finds every child by
 * resource id and calls the private constructor only once all required views are present. Fields
 * marked NonNull are checked before construction, and bind throws instead of returning if one is
 * absent. Fields marked Nullable are stored as found and may be null when the inflated tree has no
 * view with that id. The nested live indicator gets its own binding object.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;
import am.mediastre.mediastreamplatformsdkandroid.utils.MediastreamTimeBar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Holds only final references taken from one inflated tree, so an instance stays tied to that
 * tree; re-inflating the layout needs a new instance from inflate or bind.
 */
public final class ExoPlaybackControlViewBinding implements ViewBinding {
  /**
   * The view passed to bind; getRoot returns it, and the parent field is set to this same object.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final View bottom;

  @Nullable
  public final ConstraintLayout brightLay;

  @NonNull
  public final ImageButton btnBackTen;

  @Nullable
  public final ImageButton btnBackToLive;

  @NonNull
  public final ImageButton btnFullscreenOff;

  @NonNull
  public final ImageButton btnFullscreenOn;

  @NonNull
  public final ImageButton btnFwdTen;

  @NonNull
  public final ImageButton btnSettings;

  @Nullable
  public final ImageView centerStatusIndicator;

  @Nullable
  public final ConstraintLayout controlsLayout;

  @NonNull
  public final View dvrTimelineContainer;

  @NonNull
  public final TextView exoDuration;

  /**
   * Looked up under the media3 UI library's resource id rather than this package's, so it matches
   * the view id that library uses for its play/pause control.
   */
  @NonNull
  public final ImageButton exoPlayPause;

  @NonNull
  public final TextView exoPosition;

  @Nullable
  public final TextView exoPosition1;

  /**
   * Typed as the SDK's own time bar class, so the view at exo_progress must be that class or a
   * subclass, or the assignment inside bind fails with a class cast error.
   */
  @NonNull
  public final MediastreamTimeBar exoProgress;

  /**
   * Also found under the media3 UI library's id, like exoPlayPause.
   */
  @NonNull
  public final ImageButton exoSubtitle;

  @NonNull
  public final ImageView fakeScrubber;

  @NonNull
  public final View icDismiss;

  @NonNull
  public final View icLive;

  @Nullable
  public final ImageButton icLiveBanner;

  @Nullable
  public final ImageView imageBright;

  /**
   * A nested binding rather than a raw view: bind finds the live_indicator child and hands it to
   * CustomLiveIndicatorBinding.bind, which does its own lookups and may throw for its own required
   * children.
   */
  @NonNull
  public final CustomLiveIndicatorBinding liveIndicator;

  @NonNull
  public final ImageView logoControlBar;

  @NonNull
  public final ConstraintLayout middle;

  @NonNull
  public final ConstraintLayout msPreviewContainer;

  @NonNull
  public final FrameLayout msPreviewFrameLayout;

  @NonNull
  public final ImageView msPreviewImage;

  @NonNull
  public final ImageButton nextBtn;

  /**
   * Not a child lookup; bind sets it to rootView itself, so it is never null and is the same
   * object that getRoot returns.
   */
  @NonNull
  public final View parent;

  @NonNull
  public final ImageButton prevBtn;

  /**
   * The child whose id is root, found by lookup; it differs from rootView and from the parent
   * field and may be null.
   */
  @Nullable
  public final LinearLayout root;

  @NonNull
  public final View seekBarLayout;

  @Nullable
  public final SeekBar seekBarVolume;

  @Nullable
  public final SeekBar seekbarBrightness;

  @NonNull
  public final LinearLayout top;

  @Nullable
  public final TextView txtBackTen;

  @Nullable
  public final TextView txtBackToLive;

  @Nullable
  public final TextView txtFullscreenOff;

  @Nullable
  public final TextView txtFullscreenOn;

  @Nullable
  public final TextView txtFwdTen;

  @Nullable
  public final TextView txtNext;

  @Nullable
  public final TextView txtPlayPause;

  @Nullable
  public final TextView txtPrev;

  @Nullable
  public final TextView txtSettings;

  @Nullable
  public final TextView txtSubtitle;

  @NonNull
  public final TextView txtTitle;

  @Nullable
  public final LinearLayout volumeControlContainer;

  /**
   * Private, so instances come only from bind; it stores each argument as given, with no checks,
   * and relies on bind having already rejected null values for the NonNull parameters.
   */
  private ExoPlaybackControlViewBinding(@NonNull View rootView, @NonNull View bottom,
      @Nullable ConstraintLayout brightLay, @NonNull ImageButton btnBackTen,
      @Nullable ImageButton btnBackToLive, @NonNull ImageButton btnFullscreenOff,
      @NonNull ImageButton btnFullscreenOn, @NonNull ImageButton btnFwdTen,
      @NonNull ImageButton btnSettings, @Nullable ImageView centerStatusIndicator,
      @Nullable ConstraintLayout controlsLayout, @NonNull View dvrTimelineContainer,
      @NonNull TextView exoDuration, @NonNull ImageButton exoPlayPause,
      @NonNull TextView exoPosition, @Nullable TextView exoPosition1,
      @NonNull MediastreamTimeBar exoProgress, @NonNull ImageButton exoSubtitle,
      @NonNull ImageView fakeScrubber, @NonNull View icDismiss, @NonNull View icLive,
      @Nullable ImageButton icLiveBanner, @Nullable ImageView imageBright,
      @NonNull CustomLiveIndicatorBinding liveIndicator, @NonNull ImageView logoControlBar,
      @NonNull ConstraintLayout middle, @NonNull ConstraintLayout msPreviewContainer,
      @NonNull FrameLayout msPreviewFrameLayout, @NonNull ImageView msPreviewImage,
      @NonNull ImageButton nextBtn, @NonNull View parent, @NonNull ImageButton prevBtn,
      @Nullable LinearLayout root, @NonNull View seekBarLayout,
      @Nullable SeekBar seekBarVolume, @Nullable SeekBar seekbarBrightness,
      @NonNull LinearLayout top, @Nullable TextView txtBackTen,
      @Nullable TextView txtBackToLive, @Nullable TextView txtFullscreenOff,
      @Nullable TextView txtFullscreenOn, @Nullable TextView txtFwdTen,
      @Nullable TextView txtNext, @Nullable TextView txtPlayPause, @Nullable TextView txtPrev,
      @Nullable TextView txtSettings, @Nullable TextView txtSubtitle, @NonNull TextView txtTitle,
      @Nullable LinearLayout volumeControlContainer) {
    this.rootView = rootView;
    this.bottom = bottom;
    this.brightLay = brightLay;
    this.btnBackTen = btnBackTen;
    this.btnBackToLive = btnBackToLive;
    this.btnFullscreenOff = btnFullscreenOff;
    this.btnFullscreenOn = btnFullscreenOn;
    this.btnFwdTen = btnFwdTen;
    this.btnSettings = btnSettings;
    this.centerStatusIndicator = centerStatusIndicator;
    this.controlsLayout = controlsLayout;
    this.dvrTimelineContainer = dvrTimelineContainer;
    this.exoDuration = exoDuration;
    this.exoPlayPause = exoPlayPause;
    this.exoPosition = exoPosition;
    this.exoPosition1 = exoPosition1;
    this.exoProgress = exoProgress;
    this.exoSubtitle = exoSubtitle;
    this.fakeScrubber = fakeScrubber;
    this.icDismiss = icDismiss;
    this.icLive = icLive;
    this.icLiveBanner = icLiveBanner;
    this.imageBright = imageBright;
    this.liveIndicator = liveIndicator;
    this.logoControlBar = logoControlBar;
    this.middle = middle;
    this.msPreviewContainer = msPreviewContainer;
    this.msPreviewFrameLayout = msPreviewFrameLayout;
    this.msPreviewImage = msPreviewImage;
    this.nextBtn = nextBtn;
    this.parent = parent;
    this.prevBtn = prevBtn;
    this.root = root;
    this.seekBarLayout = seekBarLayout;
    this.seekBarVolume = seekBarVolume;
    this.seekbarBrightness = seekbarBrightness;
    this.top = top;
    this.txtBackTen = txtBackTen;
    this.txtBackToLive = txtBackToLive;
    this.txtFullscreenOff = txtFullscreenOff;
    this.txtFullscreenOn = txtFullscreenOn;
    this.txtFwdTen = txtFwdTen;
    this.txtNext = txtNext;
    this.txtPlayPause = txtPlayPause;
    this.txtPrev = txtPrev;
    this.txtSettings = txtSettings;
    this.txtSubtitle = txtSubtitle;
    this.txtTitle = txtTitle;
    this.volumeControlContainer = volumeControlContainer;
  }

  /**
   * Returns the top view of the bound tree, the one to attach to a window or container.
   */
  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attach, so the layout's root layout parameters are not resolved
   * against a container; the caller must add getRoot() to a view hierarchy itself.
   */
  @NonNull
  public static ExoPlaybackControlViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates the layout, optionally adds it to parent, then binds it; a failure in bind leaves an
   * attached view without a binding.
   */
  @NonNull
  public static ExoPlaybackControlViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false for attachment even when parent is given, so inflate returns the layout's own
    // root (not parent) and parent is used only to build layout parameters; attaching is done
    // separately below.
    View root = inflater.inflate(R.layout.exo_playback_control_view, parent, false);
    // When attachToParent is true, parent must be non-null, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after any attach, so a missing required view throws only after the tree is
    // already in parent.
    return bind(root);
  }

  /**
   * Each required view is looked up in a fixed order, and the first one missing ends the search.
   * For example, if bottom and btn_back_ten are found but btn_fullscreen_off is not, id holds that
   * view's id when the block is left and the exception names btn_fullscreen_off, even if later
   * required views are also absent.
   */
  @NonNull
  public static ExoPlaybackControlViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Labeled block: break missingId skips the constructor call and falls through to the throw
    // below; only a full pass through every required check reaches the return.
    missingId: {
      // id is reassigned before every lookup, both required and optional; because only required
      // lookups break, its value after a break is always the id of the missing required view.
      id = R.id.bottom;
      View bottom = ViewBindings.findChildViewById(rootView, id);
      if (bottom == null) {
        break missingId;
      }

      // Optional lookup with no null check; the result, possibly null, goes straight to the
      // constructor.
      id = R.id.bright_lay;
      ConstraintLayout brightLay = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_back_ten;
      ImageButton btnBackTen = ViewBindings.findChildViewById(rootView, id);
      if (btnBackTen == null) {
        break missingId;
      }

      id = R.id.btn_back_to_live;
      ImageButton btnBackToLive = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btn_fullscreen_off;
      ImageButton btnFullscreenOff = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreenOff == null) {
        break missingId;
      }

      id = R.id.btn_fullscreen_on;
      ImageButton btnFullscreenOn = ViewBindings.findChildViewById(rootView, id);
      if (btnFullscreenOn == null) {
        break missingId;
      }

      id = R.id.btn_fwd_ten;
      ImageButton btnFwdTen = ViewBindings.findChildViewById(rootView, id);
      if (btnFwdTen == null) {
        break missingId;
      }

      id = R.id.btn_settings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.center_status_indicator;
      ImageView centerStatusIndicator = ViewBindings.findChildViewById(rootView, id);

      id = R.id.controls_layout;
      ConstraintLayout controlsLayout = ViewBindings.findChildViewById(rootView, id);

      id = R.id.dvr_timeline_container;
      View dvrTimelineContainer = ViewBindings.findChildViewById(rootView, id);
      if (dvrTimelineContainer == null) {
        break missingId;
      }

      id = R.id.exo_duration;
      TextView exoDuration = ViewBindings.findChildViewById(rootView, id);
      if (exoDuration == null) {
        break missingId;
      }

      // Unlike most ids here, this one is qualified with androidx.media3.ui.R, so the layout must
      // declare the view under that library's id for the lookup to find it.
      id = androidx.media3.ui.R.id.exo_play_pause;
      ImageButton exoPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (exoPlayPause == null) {
        break missingId;
      }

      id = R.id.exo_position;
      TextView exoPosition = ViewBindings.findChildViewById(rootView, id);
      if (exoPosition == null) {
        break missingId;
      }

      id = R.id.exo_position1;
      TextView exoPosition1 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.exo_progress;
      MediastreamTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = androidx.media3.ui.R.id.exo_subtitle;
      ImageButton exoSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (exoSubtitle == null) {
        break missingId;
      }

      id = R.id.fakeScrubber;
      ImageView fakeScrubber = ViewBindings.findChildViewById(rootView, id);
      if (fakeScrubber == null) {
        break missingId;
      }

      id = R.id.ic_dismiss;
      View icDismiss = ViewBindings.findChildViewById(rootView, id);
      if (icDismiss == null) {
        break missingId;
      }

      id = R.id.ic_live;
      View icLive = ViewBindings.findChildViewById(rootView, id);
      if (icLive == null) {
        break missingId;
      }

      id = R.id.ic_live_banner;
      ImageButton icLiveBanner = ViewBindings.findChildViewById(rootView, id);

      id = R.id.image_bright;
      ImageView imageBright = ViewBindings.findChildViewById(rootView, id);

      id = R.id.live_indicator;
      // The raw view is fetched and null-checked first, because CustomLiveIndicatorBinding.bind
      // requires a non-null view to bind.
      View liveIndicator = ViewBindings.findChildViewById(rootView, id);
      if (liveIndicator == null) {
        break missingId;
      }
      // Binding the nested layout here means its own required views are checked during this call,
      // and any exception it throws passes straight up to the caller of bind.
      CustomLiveIndicatorBinding binding_liveIndicator = CustomLiveIndicatorBinding.bind(liveIndicator);

      id = R.id.logo_control_bar;
      ImageView logoControlBar = ViewBindings.findChildViewById(rootView, id);
      if (logoControlBar == null) {
        break missingId;
      }

      id = R.id.middle;
      ConstraintLayout middle = ViewBindings.findChildViewById(rootView, id);
      if (middle == null) {
        break missingId;
      }

      id = R.id.ms_preview_container;
      ConstraintLayout msPreviewContainer = ViewBindings.findChildViewById(rootView, id);
      if (msPreviewContainer == null) {
        break missingId;
      }

      id = R.id.ms_preview_frame_layout;
      FrameLayout msPreviewFrameLayout = ViewBindings.findChildViewById(rootView, id);
      if (msPreviewFrameLayout == null) {
        break missingId;
      }

      id = R.id.ms_preview_image;
      ImageView msPreviewImage = ViewBindings.findChildViewById(rootView, id);
      if (msPreviewImage == null) {
        break missingId;
      }

      id = R.id.next_btn;
      ImageButton nextBtn = ViewBindings.findChildViewById(rootView, id);
      if (nextBtn == null) {
        break missingId;
      }

      // No lookup or null check: the parent field aliases rootView.
      View parent = rootView;

      id = R.id.prev_btn;
      ImageButton prevBtn = ViewBindings.findChildViewById(rootView, id);
      if (prevBtn == null) {
        break missingId;
      }

      // Optional; any view whose id is root is found, separate from rootView itself.
      id = R.id.root;
      LinearLayout root = ViewBindings.findChildViewById(rootView, id);

      id = R.id.seek_bar_layout;
      View seekBarLayout = ViewBindings.findChildViewById(rootView, id);
      if (seekBarLayout == null) {
        break missingId;
      }

      id = R.id.seekBarVolume;
      SeekBar seekBarVolume = ViewBindings.findChildViewById(rootView, id);

      id = R.id.seekbarBrightness;
      SeekBar seekbarBrightness = ViewBindings.findChildViewById(rootView, id);

      id = R.id.top;
      LinearLayout top = ViewBindings.findChildViewById(rootView, id);
      if (top == null) {
        break missingId;
      }

      id = R.id.txt_back_ten;
      TextView txtBackTen = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_back_to_live;
      TextView txtBackToLive = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_fullscreen_off;
      TextView txtFullscreenOff = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_fullscreen_on;
      TextView txtFullscreenOn = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_fwd_ten;
      TextView txtFwdTen = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_next;
      TextView txtNext = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_play_pause;
      TextView txtPlayPause = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_prev;
      TextView txtPrev = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_settings;
      TextView txtSettings = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_subtitle;
      TextView txtSubtitle = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txt_title;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.volume_control_container;
      LinearLayout volumeControlContainer = ViewBindings.findChildViewById(rootView, id);

      // Reached only when every required lookup returned non-null; optional views are passed as
      // found, and the nested binding is passed in place of the raw live_indicator view.
      return new ExoPlaybackControlViewBinding(rootView, bottom, brightLay, btnBackTen,
          btnBackToLive, btnFullscreenOff, btnFullscreenOn, btnFwdTen, btnSettings,
          centerStatusIndicator, controlsLayout, dvrTimelineContainer, exoDuration, exoPlayPause,
          exoPosition, exoPosition1, exoProgress, exoSubtitle, fakeScrubber, icDismiss, icLive,
          icLiveBanner, imageBright, binding_liveIndicator, logoControlBar, middle,
          msPreviewContainer, msPreviewFrameLayout, msPreviewImage, nextBtn, parent, prevBtn, root,
          seekBarLayout, seekBarVolume, seekbarBrightness, top, txtBackTen, txtBackToLive,
          txtFullscreenOff, txtFullscreenOn, txtFwdTen, txtNext, txtPlayPause, txtPrev, txtSettings,
          txtSubtitle, txtTitle, volumeControlContainer);
    }
    // Turns the numeric id left by the failed lookup into its resource name, so the message shows
    // the id as written in the layout instead of an integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Thrown as NullPointerException with the resource name appended, so one missing required view
    // makes the whole binding fail, and no partly filled instance is ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
