/*
 * Base for home-screen widgets that mirror the playback service. Subclasses draw the widget in
 * performWidgetUpdate and refreshWidgets. This class builds the PendingIntents their buttons send
 * to the service, pushes RemoteViews either to given ids or to every instance of the concrete
 * subclass, and redraws on metadata or play-state changes. When the system asks for an update, it
 * draws at once and then broadcasts the widget name and ids to runtime-registered receivers.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import app.filebrowser.SongActions;
import app.filebrowser.model.Song;

import vqp.cod.live.audio.service.PlaybackService;

public abstract class PlaybackWidgetProvider extends AppWidgetProvider {
    /**
     * The action becomes the intent action, and componentName makes the intent explicit so it
     * targets one service.
     */
    public PendingIntent createServicePendingIntent(Context context, String action, ComponentName componentName) {
        Intent intent = new Intent(action);
        intent.setComponent(componentName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Request code 0 is shared, so intents that differ only in action get separate
            // PendingIntents. A service started this way must go to the foreground at once, which
            // the media-button extra asks for.
            intent.putExtra("mbr_btn", true);
            return PendingIntent.getForegroundService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The name the service's widget receiver knows this widget by.
     */
    public String getWidgetName() {
        return "appwidget";
    }

    public String formatTrackInfo(Song song) {
        return SongActions.INSTANCE.getSongSubtitle(song);
    }

    // Refreshes placed widgets when the track or the play state changes.
    public void refreshOnPlaybackChange(PlaybackService playbackService, String action) {
        // getClass() is the concrete subclass, so each widget type counts only its own placed
        // instances and does nothing when none exist.
        if (AppWidgetManager.getInstance(playbackService).getAppWidgetIds(new ComponentName(playbackService, getClass())).length > 0) {
            if ("vqp.cod.live.meta_changed".equals(action) || "vqp.cod.live.playstate_changed".equals(action)) {
                // Null ids make pushWidgetUpdate update every instance of this provider.
                refreshWidgets(playbackService, null);
            }
        }
    }

    public abstract void refreshWidgets(PlaybackService playbackService, int[] appWidgetIds);

    public void pushWidgetUpdate(Context context, int[] appWidgetIds, RemoteViews remoteViews) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (appWidgetIds != null) {
            manager.updateAppWidget(appWidgetIds, remoteViews);
        } else {
            manager.updateAppWidget(new ComponentName(context, getClass()), remoteViews);
        }

    }

    @Override

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The local draw comes first, so the widget shows content even if no receiver picks up the
        // broadcast.
        performWidgetUpdate(context, appWidgetIds);
        Intent intent = new Intent("vqp.cod.live.updatewidget");
        intent.putExtra("vqp.cod.livewidget_name", getWidgetName());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        // Only receivers registered at runtime get this broadcast; receivers declared in a
        // manifest do not.
        intent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(intent);

    }

    public abstract void performWidgetUpdate(Context context, int[] appWidgetIds);
}
