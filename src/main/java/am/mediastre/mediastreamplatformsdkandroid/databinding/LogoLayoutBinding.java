/*
 * Binds the logo_layout layout. bind finds four corner ImageViews under a RelativeLayout root, and
 * the inflate overloads create that root before calling bind. The parent field is the root itself,
 * so parent and getRoot return the same object.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class LogoLayoutBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView logoBottomLeft;

  @NonNull
  public final ImageView logoBottomRight;

  @NonNull
  public final ImageView logoTopLeft;

  @NonNull
  public final ImageView logoTopRight;

  @NonNull
  public final RelativeLayout parent;

  private LogoLayoutBinding(@NonNull RelativeLayout rootView, @NonNull ImageView logoBottomLeft,
      @NonNull ImageView logoBottomRight, @NonNull ImageView logoTopLeft,
      @NonNull ImageView logoTopRight, @NonNull RelativeLayout parent) {
    this.rootView = rootView;
    this.logoBottomLeft = logoBottomLeft;
    this.logoBottomRight = logoBottomRight;
    this.logoTopLeft = logoTopLeft;
    this.logoTopRight = logoTopRight;
    this.parent = parent;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LogoLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a container, so the root gets no layout params from one and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LogoLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false keeps LayoutInflater from attaching; a non-null parent only shapes layout params, and
    // attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.logo_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LogoLayoutBinding bind(@NonNull View rootView) {
    // Lookups run bottom-left, bottom-right, top-left, top-right; id always holds the ID being
    // searched, so the error names the first corner in that order that is missing.
    int id;
    missingId: {
      id = R.id.logo_bottom_left;
      ImageView logoBottomLeft = ViewBindings.findChildViewById(rootView, id);
      if (logoBottomLeft == null) {
        break missingId;
      }

      id = R.id.logo_bottom_right;
      ImageView logoBottomRight = ViewBindings.findChildViewById(rootView, id);
      if (logoBottomRight == null) {
        break missingId;
      }

      id = R.id.logo_top_left;
      ImageView logoTopLeft = ViewBindings.findChildViewById(rootView, id);
      if (logoTopLeft == null) {
        break missingId;
      }

      id = R.id.logo_top_right;
      ImageView logoTopRight = ViewBindings.findChildViewById(rootView, id);
      if (logoTopRight == null) {
        break missingId;
      }

      // No lookup here: the root itself is cast and id is left unchanged, so a root that is not a
      // RelativeLayout throws ClassCastException rather than the missing-ID error.
      RelativeLayout parent = (RelativeLayout) rootView;

      return new LogoLayoutBinding((RelativeLayout) rootView, logoBottomLeft, logoBottomRight,
          logoTopLeft, logoTopRight, parent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
