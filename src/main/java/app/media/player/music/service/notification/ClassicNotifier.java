/*
 * Gives the shared notification its plain look. No media style is set, only high priority, so the
 * three buttons built by Notifier stay visible.
 */
package app.media.player.music.service.notification;

import androidx.core.app.NotificationCompat;

/**
 * The plain notification (the "classic_notifcn" setting, or before Android N): the standard
 * layout with its buttons, at high priority so the buttons show.
 */
public class ClassicNotifier extends Notifier {

    @Override
    protected void applyStyle(NotificationCompat.Builder builder) {
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
    }
}
