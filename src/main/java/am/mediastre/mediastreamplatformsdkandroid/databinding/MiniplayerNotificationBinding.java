/*
 * Wraps the views of the miniplayer_notification layout in one object with a typed, non-null field
 * per required child: the album, description and song texts, the two images, the two ImageButtons
 * and the play and pause Buttons. Callers use these fields instead of their own lookups. The
 * inflate overloads build the view tree and hand it to bind. bind resolves every child and only
 * then calls the private constructor; it also works on a tree inflated elsewhere. Once built, the
 * object only holds references and keeps no other state.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MiniplayerNotificationBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView albumName;

  @NonNull
  public final TextView descriptionSong;

  @NonNull
  public final ImageView miniplayerIconImage;

  @NonNull
  public final ImageView miniplayerImage;

  @NonNull
  public final ImageButton miniplayerNext;

  @NonNull
  public final Button miniplayerPause;

  @NonNull
  public final Button miniplayerPlay;

  @NonNull
  public final ImageButton miniplayerPreviuos;

  @NonNull
  public final TextView songName;

  /**
   * Private, so instances come only from bind, which has already checked that every argument is
   * non-null.
   */
  private MiniplayerNotificationBinding(@NonNull LinearLayout rootView,
      @NonNull TextView albumName, @NonNull TextView descriptionSong,
      @NonNull ImageView miniplayerIconImage, @NonNull ImageView miniplayerImage,
      @NonNull ImageButton miniplayerNext, @NonNull Button miniplayerPause,
      @NonNull Button miniplayerPlay, @NonNull ImageButton miniplayerPreviuos,
      @NonNull TextView songName) {
    this.rootView = rootView;
    this.albumName = albumName;
    this.descriptionSong = descriptionSong;
    this.miniplayerIconImage = miniplayerIconImage;
    this.miniplayerImage = miniplayerImage;
    this.miniplayerNext = miniplayerNext;
    this.miniplayerPause = miniplayerPause;
    this.miniplayerPlay = miniplayerPlay;
    this.miniplayerPreviuos = miniplayerPreviuos;
    this.songName = songName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MiniplayerNotificationBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container and stays
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MiniplayerNotificationBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for root; attaching is
    // done by addView below instead, which throws NullPointerException if attachToParent is true
    // while parent is null.
    View root = inflater.inflate(R.layout.miniplayer_notification, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MiniplayerNotificationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id before searching, so when a break leaves this block id still names the
    // first child not found. For example, if album_name is found but description_song is not, the
    // exception below reports description_song, and the later ids are never searched.
    missingId: {
      id = R.id.album_name;
      TextView albumName = ViewBindings.findChildViewById(rootView, id);
      if (albumName == null) {
        break missingId;
      }

      id = R.id.description_song;
      TextView descriptionSong = ViewBindings.findChildViewById(rootView, id);
      if (descriptionSong == null) {
        break missingId;
      }

      id = R.id.miniplayer_icon_image;
      ImageView miniplayerIconImage = ViewBindings.findChildViewById(rootView, id);
      if (miniplayerIconImage == null) {
        break missingId;
      }

      id = R.id.miniplayer_image;
      ImageView miniplayerImage = ViewBindings.findChildViewById(rootView, id);
      if (miniplayerImage == null) {
        break missingId;
      }

      id = R.id.miniplayer_next;
      ImageButton miniplayerNext = ViewBindings.findChildViewById(rootView, id);
      if (miniplayerNext == null) {
        break missingId;
      }

      id = R.id.miniplayer_pause;
      Button miniplayerPause = ViewBindings.findChildViewById(rootView, id);
      if (miniplayerPause == null) {
        break missingId;
      }

      id = R.id.miniplayer_play;
      Button miniplayerPlay = ViewBindings.findChildViewById(rootView, id);
      if (miniplayerPlay == null) {
        break missingId;
      }

      id = R.id.miniplayer_previuos;
      ImageButton miniplayerPreviuos = ViewBindings.findChildViewById(rootView, id);
      if (miniplayerPreviuos == null) {
        break missingId;
      }

      id = R.id.song_name;
      TextView songName = ViewBindings.findChildViewById(rootView, id);
      if (songName == null) {
        break missingId;
      }

      // The cast runs only after all nine children were found; a root that is not a LinearLayout
      // fails here with ClassCastException rather than with the missing-view error.
      return new MiniplayerNotificationBinding((LinearLayout) rootView, albumName,
          descriptionSong, miniplayerIconImage, miniplayerImage, miniplayerNext, miniplayerPause,
          miniplayerPlay, miniplayerPreviuos, songName);
    }
    // getResourceName gives the package:type/entry form of the id, which keeps the message
    // readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
