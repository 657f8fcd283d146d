/*
 * Gives typed access to the track selection dialog layout: a LinearLayout root with cancel and OK
 * Buttons, a Material TabLayout and a ViewPager from the androidx.viewpager library, not
 * ViewPager2. The inflate overloads inflate the layout and hand its root to bind, which can also
 * be called on a view inflated elsewhere. bind resolves the four children by id in a fixed order
 * and returns a binding only when all of them exist. Otherwise it throws a NullPointerException
 * naming the first missing id, so every public field is non-null.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * ViewBinding for R.layout.track_selection_dialog
 */
public final class TrackSelectionDialogBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button trackSelectionDialogCancelButton;

  @NonNull
  public final Button trackSelectionDialogOkButton;

  @NonNull
  public final TabLayout trackSelectionDialogTabLayout;

  /**
   * The classic ViewPager, which takes a PagerAdapter rather than the RecyclerView adapter that
   * ViewPager2 uses.
   */
  @NonNull
  public final ViewPager trackSelectionDialogViewPager;

  private TrackSelectionDialogBinding(@NonNull LinearLayout rootView,
      @NonNull Button trackSelectionDialogCancelButton,
      @NonNull Button trackSelectionDialogOkButton,
      @NonNull TabLayout trackSelectionDialogTabLayout,
      @NonNull ViewPager trackSelectionDialogViewPager) {
    this.rootView = rootView;
    this.trackSelectionDialogCancelButton = trackSelectionDialogCancelButton;
    this.trackSelectionDialogOkButton = trackSelectionDialogOkButton;
    this.trackSelectionDialogTabLayout = trackSelectionDialogTabLayout;
    this.trackSelectionDialogViewPager = trackSelectionDialogViewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TrackSelectionDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching, so the root gets no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TrackSelectionDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent lends LayoutParams only; addView does the attaching and throws a
    // NullPointerException if attachToParent is true while parent is null.
    View root = inflater.inflate(R.layout.track_selection_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TrackSelectionDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      // Lookups run cancel, OK, tab layout, then view pager; if several are absent, the cancel
      // button is the one named in the error.
      id = R.id.track_selection_dialog_cancel_button;
      Button trackSelectionDialogCancelButton = ViewBindings.findChildViewById(rootView, id);
      if (trackSelectionDialogCancelButton == null) {
        break missingId;
      }

      id = R.id.track_selection_dialog_ok_button;
      Button trackSelectionDialogOkButton = ViewBindings.findChildViewById(rootView, id);
      if (trackSelectionDialogOkButton == null) {
        break missingId;
      }

      id = R.id.track_selection_dialog_tab_layout;
      TabLayout trackSelectionDialogTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (trackSelectionDialogTabLayout == null) {
        break missingId;
      }

      id = R.id.track_selection_dialog_view_pager;
      ViewPager trackSelectionDialogViewPager = ViewBindings.findChildViewById(rootView, id);
      if (trackSelectionDialogViewPager == null) {
        break missingId;
      }

      // The root is cast only after all lookups pass; a root that is not a LinearLayout throws
      // ClassCastException here.
      return new TrackSelectionDialogBinding((LinearLayout) rootView,
          trackSelectionDialogCancelButton, trackSelectionDialogOkButton,
          trackSelectionDialogTabLayout, trackSelectionDialogViewPager);
    }
    // getResourceName expands the failed id into its package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
