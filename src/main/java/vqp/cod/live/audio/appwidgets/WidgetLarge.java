/*
 * Draws the large home-screen playback widget. performWidgetUpdate pushes a placeholder with the
 * title hidden, the default cover and plain button icons. refreshWidgets pushes the current song,
 * play state and album cover taken from PlaybackService. Both attach the same click targets
 * through setClickIntents before pushWidgetUpdate, because each push sends a complete new
 * RemoteViews. The cover, its album id and the last refresh time stay on the instance between
 * refresh calls.
 */
package vqp.cod.live.audio.appwidgets;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import app.filebrowser.model.Song;
import app.widget.PlaybackWidgetProvider;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import app.util.PlayerHelpers;

import vqp.cod.live.R;
import vqp.cod.live.activity.MainActivity;
import vqp.cod.live.audio.service.PlaybackService;

public class WidgetLarge extends PlaybackWidgetProvider {

    public static WidgetLarge instance;
    /**
     * Starting at 0 makes the first refresh pass the 200 ms test, since the current time minus 0
     * is far above 200.
     */
    public        long        lastUpdateTime = 0L;
    /** The cover loaded last and its album; a null cover shows the default one. */
    public        Bitmap      cover;
    /**
     * -1 means no cover has been loaded yet, so a refresh for any other album id loads one.
     */
    public        long        coverAlbumId = -1L;
    @Override
    public void performWidgetUpdate(Context context, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.wid_large);
        views.setViewVisibility(R.id.title_holder, View.INVISIBLE);
        views.setImageViewResource(R.id.img_cover,    R.drawable.music_defaut_big);
        views.setImageViewResource(R.id.next,         R.drawable.skip_next_black_24dp);
        views.setImageViewResource(R.id.previous,     R.drawable.skip_previous_black_24dp);
        views.setImageViewResource(R.id.play_btn,     R.drawable.play_arrow_black_24dp);

        setClickIntents(context, views);
        this.pushWidgetUpdate(context, appWidgetIds, views);
    }
    @Override
    public void refreshWidgets(PlaybackService service, int[] appWidgetIds) {

        RemoteViews views = new RemoteViews(
                service.getPackageName(), R.layout.wid_large
        );

        boolean playing = service.isPlaying();
        Song    song    = service.getCurrentSong();

        // The title row hides only when both title and artist are empty; a song with just an
        // artist still shows the row, with an empty title line.
        if( TextUtils.isEmpty(song.title) && TextUtils.isEmpty(song.artist) ) {
            views.setViewVisibility(R.id.title_holder, View.INVISIBLE);
        }
        else {
            views.setViewVisibility(R.id.title_holder, View.VISIBLE);
            views.setTextViewText(R.id.txt_title,     song.title);
            views.setTextViewText(R.id.txt_subtitle, formatTrackInfo(song));
        }

        // control buttons
        views.setImageViewBitmap(R.id.play_btn,
                PlayerHelpers.drawableToBitmap(PlayerHelpers.tintedDrawable(service, playing ? R.drawable.pause_white : R.drawable.play_arrow_black_24dp, PlayerHelpers.secondaryIconColor(service, false)))
        );

        // Next and previous take the same tint as the play button, so on refresh all three are
        // tinted bitmaps rather than the plain resources of the placeholder.
        views.setImageViewBitmap(R.id.next,
                PlayerHelpers.drawableToBitmap(PlayerHelpers.tintedDrawable(service, R.drawable.skip_next_black_24dp, PlayerHelpers.secondaryIconColor(service, false)))
        );

        views.setImageViewBitmap(R.id.previous,
                PlayerHelpers.drawableToBitmap(PlayerHelpers.tintedDrawable(service, R.drawable.skip_previous_black_24dp, PlayerHelpers.secondaryIconColor(service, false)))
        );

        // Click targets are attached on every refresh, since the new RemoteViews carries none of
        // the earlier ones.
        setClickIntents(service, views);

        // Fetch album art and push widget update
        final long currentTime = System.currentTimeMillis();

        // Album art is loaded at most once per 200 ms, and at once for another album. Each update
        // replaces the whole view, so a sooner call for the same album shows the cover loaded last.
        if( (currentTime - lastUpdateTime) > 200 || song.albumId != coverAlbumId ) {

            // loadImageSync blocks the calling thread until the art is decoded at about 300 by 300
            // pixels; a null result leaves the default cover below.
            cover = ImageLoader.getInstance().loadImageSync(PlayerHelpers.albumArtUri(song.albumId).toString(), new ImageSize(300, 300));
            coverAlbumId = song.albumId;
        }

        if (cover == null) {
            views.setImageViewResource(R.id.img_cover, R.drawable.music_defaut_big);
        } else {
            views.setImageViewBitmap(R.id.img_cover, cover);
        }

        // The timestamp moves on every call, including skipped ones. For example, calls at 0, 150
        // and 300 ms for one album load its art only at 0, since each gap is 150 ms.
        lastUpdateTime = currentTime;

        this.pushWidgetUpdate(service, appWidgetIds, views);
    }
    public final void setClickIntents(Context context, RemoteViews views) {

        ComponentName service = new ComponentName(context, PlaybackService.class);

        // Widget body OnClickIntent
        Intent albumArtIntentOnClick = new Intent(context, MainActivity.class);
        // NEW_TASK lets a non-activity context start MainActivity, and CLEAR_TOP brings an
        // existing MainActivity forward by closing activities above it.
        albumArtIntentOnClick.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_IMMUTABLE, so the sender cannot fill in or change the intent's
        // contents.
        PendingIntent clickable = PendingIntent.getActivity(context, 0, albumArtIntentOnClick, PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.clickable_area, clickable);

        // Intent for previous/play/next buttons
        views.setOnClickPendingIntent(R.id.previous, this.createServicePendingIntent(context, "vqp.cod.live.rewind",      service));
        views.setOnClickPendingIntent(R.id.play_btn, this.createServicePendingIntent(context, "vqp.cod.live.togglepause", service));
        views.setOnClickPendingIntent(R.id.next,     this.createServicePendingIntent(context, "vqp.cod.live.skip",        service));
    }
}
