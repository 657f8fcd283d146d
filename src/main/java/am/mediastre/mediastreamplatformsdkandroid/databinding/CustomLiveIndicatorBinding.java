/*
 * Gives typed access to an inflated live-indicator layout: a LinearLayout root holding a circle
 * view and a text label. The inflate overloads delegate to bind, which checks the circle first and
 * then the text, and throws an error naming the first child that is absent.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class CustomLiveIndicatorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View liveIndicatorCircle;

  /**
   * Holds the same object as rootView, not a separate child view.
   */
  @NonNull
  public final LinearLayout liveIndicatorContainer;

  @NonNull
  public final TextView liveIndicatorText;

  private CustomLiveIndicatorBinding(@NonNull LinearLayout rootView,
      @NonNull View liveIndicatorCircle, @NonNull LinearLayout liveIndicatorContainer,
      @NonNull TextView liveIndicatorText) {
    this.rootView = rootView;
    this.liveIndicatorCircle = liveIndicatorCircle;
    this.liveIndicatorContainer = liveIndicatorContainer;
    this.liveIndicatorText = liveIndicatorText;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CustomLiveIndicatorBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is left detached and gets no container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CustomLiveIndicatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is passed to inflate as false. Attaching happens afterwards through addView,
    // which requires a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.custom_live_indicator, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CustomLiveIndicatorBinding bind(@NonNull View rootView) {
    // Each missing child leaves the block with its ID kept in "id" for the error message.
    int id;
    missingId: {
      id = R.id.live_indicator_circle;
      View liveIndicatorCircle = ViewBindings.findChildViewById(rootView, id);
      if (liveIndicatorCircle == null) {
        break missingId;
      }

      // The root doubles as the container. A root of any other type throws ClassCastException here
      // rather than the missing-ID error.
      LinearLayout liveIndicatorContainer = (LinearLayout) rootView;

      id = R.id.live_indicator_text;
      TextView liveIndicatorText = ViewBindings.findChildViewById(rootView, id);
      if (liveIndicatorText == null) {
        break missingId;
      }

      return new CustomLiveIndicatorBinding((LinearLayout) rootView, liveIndicatorCircle,
          liveIndicatorContainer, liveIndicatorText);
    }
    // id still holds the ID of the failed lookup. If the circle is present but live_indicator_text
    // is not, the message names live_indicator_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
