/*
 * Binds the messages layout: a RelativeLayout root that also serves as messageLayout, a dismiss
 * ImageButton and a TextView. inflate creates the root and optionally attaches it. bind looks up
 * the two children by ID and throws naming the first one missing.
 */
package am.mediastre.mediastreamplatformsdkandroid.databinding;

import am.mediastre.mediastreamplatformsdkandroid.R;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MessagesBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageButton messageDismissButton;

  @NonNull
  public final RelativeLayout messageLayout;

  @NonNull
  public final TextView messageTextView;

  private MessagesBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageButton messageDismissButton, @NonNull RelativeLayout messageLayout,
      @NonNull TextView messageTextView) {
    this.rootView = rootView;
    this.messageDismissButton = messageDismissButton;
    this.messageLayout = messageLayout;
    this.messageTextView = messageTextView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MessagesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MessagesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachment off, so attachment happens only through the attachToParent flag
    // below; true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.messages, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MessagesBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.message_dismiss_button;
      ImageButton messageDismissButton = ViewBindings.findChildViewById(rootView, id);
      if (messageDismissButton == null) {
        break missingId;
      }

      // messageLayout is the root cast rather than a lookup, so it sits between the two searches
      // without changing id; if message_text_view is then missing, the error names
      // message_text_view. messageLayout and getRoot return the same RelativeLayout.
      RelativeLayout messageLayout = (RelativeLayout) rootView;

      id = R.id.message_text_view;
      TextView messageTextView = ViewBindings.findChildViewById(rootView, id);
      if (messageTextView == null) {
        break missingId;
      }

      return new MessagesBinding((RelativeLayout) rootView, messageDismissButton, messageLayout,
          messageTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
