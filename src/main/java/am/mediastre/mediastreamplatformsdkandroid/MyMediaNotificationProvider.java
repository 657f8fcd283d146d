/*
 * Supplies Media3 session notifications by passing each createNotification call to a newly built
 * DefaultMediaNotificationProvider that uses the stored Context. It declines every custom
 * notification command.
 */
package am.mediastre.mediastreamplatformsdkandroid;

import android.content.Context;
import android.os.Bundle;

import androidx.media3.common.util.UnstableApi;
import androidx.media3.session.CommandButton;
import androidx.media3.session.DefaultMediaNotificationProvider;
import androidx.media3.session.MediaNotification;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;

@UnstableApi
public class MyMediaNotificationProvider implements MediaNotification.Provider {

    private Context context;

    public MyMediaNotificationProvider(Context context) {
        this.context = context;
    }

    @Override
    public MediaNotification createNotification(MediaSession mediaSession, ImmutableList<CommandButton> customLayout, MediaNotification.ActionFactory actionFactory, MediaNotification.Provider.Callback onNotificationChangedCallback) {
        // A fresh default provider is built on every call, so no state carries over between
        // notifications. The arguments are passed through unchanged.
        return new DefaultMediaNotificationProvider(context).createNotification(mediaSession, customLayout, actionFactory, onNotificationChangedCallback);
    }

    @Override
    public boolean handleCustomCommand(MediaSession session, String action, Bundle extras) {
        // Returning false reports the action as not handled, whatever the action string and extras
        // are.
        return false;
    }
}
