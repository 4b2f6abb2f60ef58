/*
 * Builds and posts the music service's single notification, and keeps the service's foreground
 * state in step with playback. setForeground and cancel both use NOTIFICATION_ID, so each call
 * replaces or removes the same notification. build reads the current song and the playing state
 * afresh each time, and the subclass's applyStyle finishes the look. service and
 * notificationManager must be set before any call. The posting methods synchronize on the notifier
 * so that an update and a cancel never interleave.
 */
package app.media.player.music.service.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.filebrowser.model.Song;
import vqp.cod.live.R;
import vqp.cod.live.activity.MainActivity;
import vqp.cod.live.audio.service.PlaybackService;

/**
 * The music service's notification on channel "music_chanel": the song, previous, play/pause and
 * next buttons, a tap opens the player, swiping it away (possible while paused) stops playback.
 * The service sets itself as service, and notificationManager, and locks on the notifier.
 */
public abstract class Notifier {

    /**
     * One id shared by startForeground, notify and cancel, so they always act on the same
     * notification.
     */
    public static final int NOTIFICATION_ID = 1;

    public PlaybackService service;
    public NotificationManager notificationManager;

    /** The look that tells the two notifiers apart. */
    protected abstract void applyStyle(NotificationCompat.Builder builder);

    /**
     * Shows the notification for the current song. While playing, or for a start by a media
     * button, the service runs in the foreground; paused, the notification stays but may be
     * dismissed.
     */
    public synchronized void setForeground(boolean fromMedia) {
        Notification notification = build();
        // A media-button start goes to the foreground even before playback has begun.
        if (fromMedia || service.isPlaying()) {
            service.startForeground(NOTIFICATION_ID, notification);
        } else {
            // stopForeground(false) drops the foreground state but keeps the notification. notify
            // then replaces it with the paused content, which is not ongoing, so swiping it away
            // sends the stop command.
            service.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, notification);
        }
    }

    public synchronized void cancel() {
        // stopForeground(true) removes a foreground notification, and cancel also removes one that
        // was only posted with notify while paused.
        service.stopForeground(true);
        notificationManager.cancel(NOTIFICATION_ID);
    }

    public Notification build() {
        // A current song is required, because its title, artist and album are read with no null
        // check.
        Song song = service.getCurrentSong();
        // This one flag decides the ongoing flag and the middle button's icon and label, so the
        // three always agree.
        boolean playing = service.isPlaying();
        Intent open = new Intent(service, MainActivity.class).setAction("vqp.cod.live.noti_click")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, "music_chanel")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(song.title)
                .setContentText(song.artist)
                .setSubText(song.album)
                .setContentIntent(PendingIntent.getActivity(service, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setDeleteIntent(command("vqp.cod.live.stop"))
                .setOngoing(playing)
                .setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(R.drawable.skip_previous_black_24dp, service.getString(R.string.player_previous), command("vqp.cod.live.rewind"))
                .addAction(playing ? R.drawable.pause_white : R.drawable.play_arrow_black_24dp,
                        service.getString(playing ? R.string.player_pause : R.string.player_play), command("vqp.cod.live.togglepause"))
                .addAction(R.drawable.skip_next_black_24dp, service.getString(R.string.player_next), command("vqp.cod.live.skip"));
        // applyStyle runs after all three actions are added, so the compact-view indexes in
        // ModernNotifier find them.
        applyStyle(builder);
        return builder.build();
    }

    private PendingIntent command(String action) {
        Intent intent = new Intent(action).setClass(service, PlaybackService.class);
        // Every command uses request code 0, but the intents differ in action, so each button
        // keeps its own PendingIntent.
        return PendingIntent.getService(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
