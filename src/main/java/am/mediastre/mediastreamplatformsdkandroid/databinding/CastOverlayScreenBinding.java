/*
 * Gives typed access to an inflated cast overlay layout. Its FrameLayout root holds a device-name
 * label, a cast icon, a status label and a stop-casting button. Both inflate overloads end in
 * bind, which looks up each child by ID and either builds the binding or throws an error naming
 * the first ID it could not find.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * Instances come only from bind, so every field refers to a view that bind found under the root.
 */
public final class CastOverlayScreenBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView castDeviceName;

  @NonNull
  public final ImageView castIcon;

  /**
   * Holds the same FrameLayout object as rootView rather than a child, because bind assigns the
   * root itself here.
   */
  @NonNull
  public final FrameLayout castOverlayContainer;

  @NonNull
  public final TextView castStatusText;

  @NonNull
  public final Button stopCastingButton;

  private CastOverlayScreenBinding(@NonNull FrameLayout rootView,
      @NonNull TextView castDeviceName, @NonNull ImageView castIcon,
      @NonNull FrameLayout castOverlayContainer, @NonNull TextView castStatusText,
      @NonNull Button stopCastingButton) {
    this.rootView = rootView;
    this.castDeviceName = castDeviceName;
    this.castIcon = castIcon;
    this.castOverlayContainer = castOverlayContainer;
    this.castStatusText = castStatusText;
    this.stopCastingButton = stopCastingButton;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static CastOverlayScreenBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and is attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CastOverlayScreenBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here; parent only supplies layout params. When attachToParent is
    // true, addView below attaches the root, so parent must then be non-null.
    View root = inflater.inflate(R.layout.cast_overlay_screen, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CastOverlayScreenBinding bind(@NonNull View rootView) {
    // Each missing child leaves the block with its ID kept in "id" for the error message.
    int id;
    missingId: {
      id = R.id.cast_device_name;
      TextView castDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (castDeviceName == null) {
        break missingId;
      }

      id = R.id.cast_icon;
      ImageView castIcon = ViewBindings.findChildViewById(rootView, id);
      if (castIcon == null) {
        break missingId;
      }

      // The root serves as the container. A root that is not a FrameLayout fails this cast with
      // ClassCastException instead of the missing-ID error.
      FrameLayout castOverlayContainer = (FrameLayout) rootView;

      id = R.id.cast_status_text;
      TextView castStatusText = ViewBindings.findChildViewById(rootView, id);
      if (castStatusText == null) {
        break missingId;
      }

      id = R.id.stop_casting_button;
      Button stopCastingButton = ViewBindings.findChildViewById(rootView, id);
      if (stopCastingButton == null) {
        break missingId;
      }

      return new CastOverlayScreenBinding((FrameLayout) rootView, castDeviceName, castIcon,
          castOverlayContainer, castStatusText, stopCastingButton);
    }
    // This line is reached only through a break, so id holds the first ID whose lookup returned
    // null. For example, a layout lacking cast_icon produces a message ending in that resource's
    // full name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
