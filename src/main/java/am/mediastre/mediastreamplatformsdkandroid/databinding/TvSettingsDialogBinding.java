/*
 * Binds the TV settings dialog layout: a FrameLayout root containing a ScrollView, a quality
 * header with its options container, and a speed header with its options container. inflate
 * creates the layout and passes its root to bind, or bind is called on a view inflated elsewhere.
 * bind resolves the five children by id, takes the root itself as tvSettingsRoot, and throws a
 * NullPointerException naming the first missing id, so a binding always has every field set.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * ViewBinding for R.layout.tv_settings_dialog
 */
public final class TvSettingsDialogBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView qualityHeader;

  @NonNull
  public final LinearLayout qualityOptionsContainer;

  @NonNull
  public final LinearLayout speedOptionsContainer;

  @NonNull
  public final TextView speedSectionHeader;

  /**
   * Same object as the root view, cast from it in bind instead of found by id.
   */
  @NonNull
  public final FrameLayout tvSettingsRoot;

  @NonNull
  public final ScrollView tvSettingsScroll;

  private TvSettingsDialogBinding(@NonNull FrameLayout rootView, @NonNull TextView qualityHeader,
      @NonNull LinearLayout qualityOptionsContainer,
      @NonNull LinearLayout speedOptionsContainer, @NonNull TextView speedSectionHeader,
      @NonNull FrameLayout tvSettingsRoot, @NonNull ScrollView tvSettingsScroll) {
    this.rootView = rootView;
    this.qualityHeader = qualityHeader;
    this.qualityOptionsContainer = qualityOptionsContainer;
    this.speedOptionsContainer = speedOptionsContainer;
    this.speedSectionHeader = speedSectionHeader;
    this.tvSettingsRoot = tvSettingsRoot;
    this.tvSettingsScroll = tvSettingsScroll;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TvSettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvSettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent supplies LayoutParams only; attaching goes through addView, which needs parent to be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.tv_settings_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvSettingsDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      // Lookup order is quality header, quality container, speed container, speed header, then
      // scroll view; the first absent one is the one reported.
      id = R.id.quality_header;
      TextView qualityHeader = ViewBindings.findChildViewById(rootView, id);
      if (qualityHeader == null) {
        break missingId;
      }

      id = R.id.quality_options_container;
      LinearLayout qualityOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (qualityOptionsContainer == null) {
        break missingId;
      }

      id = R.id.speed_options_container;
      LinearLayout speedOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (speedOptionsContainer == null) {
        break missingId;
      }

      id = R.id.speed_section_header;
      TextView speedSectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (speedSectionHeader == null) {
        break missingId;
      }

      // No id is assigned for this step because the root cannot be missing; a root that is not a
      // FrameLayout throws ClassCastException instead.
      FrameLayout tvSettingsRoot = (FrameLayout) rootView;

      id = R.id.tv_settings_scroll;
      ScrollView tvSettingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (tvSettingsScroll == null) {
        break missingId;
      }

      return new TvSettingsDialogBinding((FrameLayout) rootView, qualityHeader,
          qualityOptionsContainer, speedOptionsContainer, speedSectionHeader, tvSettingsRoot,
          tvSettingsScroll);
    }
    // id holds the failed lookup; getResourceName expands it into the full package:type/entry
    // name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
