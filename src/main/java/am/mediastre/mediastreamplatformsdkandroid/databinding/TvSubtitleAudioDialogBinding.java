/*
 * Binds the TV subtitle and audio dialog layout, whose root is a ScrollView holding audio and
 * subtitle headers with an options container for each. inflate creates the layout and hands its
 * root to bind, which finds the four children by id and throws a NullPointerException naming the
 * first absent one, so all fields are non-null.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

/**
 * ViewBinding for R.layout.tv_subtitle_audio_dialog
 */
public final class TvSubtitleAudioDialogBinding implements ViewBinding {
  /**
   * A ScrollView takes only one direct child, so the four views sit deeper in the tree;
   * findChildViewById still reaches them because it searches all descendants.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView audioHeader;

  @NonNull
  public final LinearLayout audioOptionsContainer;

  @NonNull
  public final LinearLayout subtitleOptionsContainer;

  @NonNull
  public final TextView subtitlesHeader;

  private TvSubtitleAudioDialogBinding(@NonNull ScrollView rootView, @NonNull TextView audioHeader,
      @NonNull LinearLayout audioOptionsContainer,
      @NonNull LinearLayout subtitleOptionsContainer, @NonNull TextView subtitlesHeader) {
    this.rootView = rootView;
    this.audioHeader = audioHeader;
    this.audioOptionsContainer = audioOptionsContainer;
    this.subtitleOptionsContainer = subtitleOptionsContainer;
    this.subtitlesHeader = subtitlesHeader;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static TvSubtitleAudioDialogBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TvSubtitleAudioDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent lends LayoutParams only; addView attaches the root and requires a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.tv_subtitle_audio_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TvSubtitleAudioDialogBinding bind(@NonNull View rootView) {
    // A missing view breaks out of the block so its id can be reported.
    int id;
    missingId: {
      // Order is audio header, audio container, subtitle container, subtitles header; when several
      // are absent, the earliest is reported.
      id = R.id.audio_header;
      TextView audioHeader = ViewBindings.findChildViewById(rootView, id);
      if (audioHeader == null) {
        break missingId;
      }

      id = R.id.audio_options_container;
      LinearLayout audioOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (audioOptionsContainer == null) {
        break missingId;
      }

      id = R.id.subtitle_options_container;
      LinearLayout subtitleOptionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (subtitleOptionsContainer == null) {
        break missingId;
      }

      id = R.id.subtitles_header;
      TextView subtitlesHeader = ViewBindings.findChildViewById(rootView, id);
      if (subtitlesHeader == null) {
        break missingId;
      }

      // A root other than a ScrollView fails this cast with ClassCastException.
      return new TvSubtitleAudioDialogBinding((ScrollView) rootView, audioHeader,
          audioOptionsContainer, subtitleOptionsContainer, subtitlesHeader);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
