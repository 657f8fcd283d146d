/*
 * Binds the reelsv2_custom_controller layout, a FrameLayout whose required views are a media3
 * DefaultTimeBar, a gradient View, a content overlay LinearLayout, title, date and description
 * texts, a Flexbox container for tags and a thumbnail ImageView. inflate creates the tree and
 * passes it to bind. bind resolves the children in a fixed order and builds the object only when
 * all of them are found; afterwards the object just holds the references.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.DefaultTimeBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.flexbox.FlexboxLayout;

public final class Reelsv2CustomControllerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final DefaultTimeBar exoProgress;

  @NonNull
  public final View reelsBottomGradient;

  @NonNull
  public final LinearLayout reelsContentOverlay;

  /**
   * Not a lookup result: bind sets it to the root, so it and getRoot refer to the same
   * FrameLayout.
   */
  @NonNull
  public final FrameLayout reelsControllerRoot;

  @NonNull
  public final TextView reelsDate;

  @NonNull
  public final TextView reelsDescription;

  @NonNull
  public final FlexboxLayout reelsTagsContainer;

  @NonNull
  public final TextView reelsTitle;

  @NonNull
  public final ImageView thumbnailView;

  private Reelsv2CustomControllerBinding(@NonNull FrameLayout rootView,
      @NonNull DefaultTimeBar exoProgress, @NonNull View reelsBottomGradient,
      @NonNull LinearLayout reelsContentOverlay, @NonNull FrameLayout reelsControllerRoot,
      @NonNull TextView reelsDate, @NonNull TextView reelsDescription,
      @NonNull FlexboxLayout reelsTagsContainer, @NonNull TextView reelsTitle,
      @NonNull ImageView thumbnailView) {
    this.rootView = rootView;
    this.exoProgress = exoProgress;
    this.reelsBottomGradient = reelsBottomGradient;
    this.reelsContentOverlay = reelsContentOverlay;
    this.reelsControllerRoot = reelsControllerRoot;
    this.reelsDate = reelsDate;
    this.reelsDescription = reelsDescription;
    this.reelsTagsContainer = reelsTagsContainer;
    this.reelsTitle = reelsTitle;
    this.thumbnailView = thumbnailView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static Reelsv2CustomControllerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static Reelsv2CustomControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used for layout params only; a true attachToParent with a null parent throws
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.reelsv2_custom_controller, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static Reelsv2CustomControllerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is set before each search, so it names the first missing child when a break exits the
    // block. For example, if exo_progress and reels_bottom_gradient are found but
    // reels_content_overlay is not, id still holds reels_content_overlay and that name is
    // reported; reels_date and later ids are never searched.
    missingId: {
      id = R.id.exo_progress;
      DefaultTimeBar exoProgress = ViewBindings.findChildViewById(rootView, id);
      if (exoProgress == null) {
        break missingId;
      }

      id = R.id.reels_bottom_gradient;
      View reelsBottomGradient = ViewBindings.findChildViewById(rootView, id);
      if (reelsBottomGradient == null) {
        break missingId;
      }

      id = R.id.reels_content_overlay;
      LinearLayout reelsContentOverlay = ViewBindings.findChildViewById(rootView, id);
      if (reelsContentOverlay == null) {
        break missingId;
      }

      // Cast without a lookup, placed among the lookups. A root that is not a FrameLayout throws
      // ClassCastException here, after the first three children were already found and before the
      // remaining five are searched.
      FrameLayout reelsControllerRoot = (FrameLayout) rootView;

      id = R.id.reels_date;
      TextView reelsDate = ViewBindings.findChildViewById(rootView, id);
      if (reelsDate == null) {
        break missingId;
      }

      id = R.id.reels_description;
      TextView reelsDescription = ViewBindings.findChildViewById(rootView, id);
      if (reelsDescription == null) {
        break missingId;
      }

      id = R.id.reels_tags_container;
      FlexboxLayout reelsTagsContainer = ViewBindings.findChildViewById(rootView, id);
      if (reelsTagsContainer == null) {
        break missingId;
      }

      id = R.id.reels_title;
      TextView reelsTitle = ViewBindings.findChildViewById(rootView, id);
      if (reelsTitle == null) {
        break missingId;
      }

      id = R.id.thumbnail_view;
      ImageView thumbnailView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailView == null) {
        break missingId;
      }

      // Reached only when all eight lookups succeeded, so every argument matches the @NonNull
      // fields.
      return new Reelsv2CustomControllerBinding((FrameLayout) rootView, exoProgress,
          reelsBottomGradient, reelsContentOverlay, reelsControllerRoot, reelsDate, reelsDescription,
          reelsTagsContainer, reelsTitle, thumbnailView);
    }
    // Turns the failing id into its package:type/entry resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
