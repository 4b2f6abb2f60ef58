/*
 * Gives the shared notification the media style, linked to the service's media session so system
 * media controls follow that session.
 */
package app.media.player.music.service.notification;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import app.filebrowser.PreferenceUtils;
import vqp.cod.live.R;

/**
 * The media-style notification (Android N and later): compact buttons tied to the media
 * session, coloured with the accent when the "color_notifcn" setting is on.
 */
public class ModernNotifier extends Notifier {

    @Override
    protected void applyStyle(NotificationCompat.Builder builder) {
        // Indexes 0, 1 and 2 are the previous, play/pause and next actions in the order
        // Notifier.build adds them, so all three show when collapsed.
        builder.setStyle(new MediaStyle()
                .setMediaSession(service.mediaSession.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        // With no saved setting, the default false leaves the notification uncoloured.
        if (PreferenceUtils.getInstance(service).prefs.getBoolean("color_notifcn", false)) {
            builder.setColor(ContextCompat.getColor(service, R.color.colorAccent)).setColorized(true);
        }
    }
}
