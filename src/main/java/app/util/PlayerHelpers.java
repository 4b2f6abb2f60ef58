/*
 * Static helpers that the music and video screens call directly. They turn album ids into
 * MediaStore art URIs and format play times. They shuffle the playing queue and store it through
 * the Room database, and they read and change MediaStore playlists; each call looks up the
 * favourites playlist by name and creates it if it is missing. Other helpers tint drawables and
 * draw them into bitmaps, scale bitmaps, strip file extensions and enable or disable whole view
 * trees. The last ones evict album art from the shared ImageLoader and set IjkMediaPlayer options.
 * No state is kept between calls, so the queue tables and MediaStore are the only shared stores.
 */
package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.audio.loader.SongLoader;
import app.data.table.TablePlayingQueue;
import app.data.table.TablePlayingQueueOrg;
import app.filebrowser.PlaylistLoader;
import app.filebrowser.model.Playlist;
import app.filebrowser.model.Song;
import app.files.runner.FileCommandRunner;
import vqp.cod.live.R;
import vqp.cod.live.db.AppDatabase;

/**
 * Helpers of the music player: album art, time text, queue storage, favorites and
 * playlists, widget icons, view and bitmap helpers.
 */
public class PlayerHelpers {

    /** The album art URI of an album. */
    public static Uri albumArtUri(long albumId) {
        // The id is appended as the last path segment, so album 12 gives the albumart URI ending
        // in /12. clearAlbumArtCache builds the same string to find its cache keys.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /** Milliseconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatDuration(long ms) {
        // Integer division drops the fraction, so 59999 ms is 59 s and prints 0:59. 3725000 ms is
        // 3725 s and prints 1:02:05 (3725/3600 = 1, 3725/60%60 = 2, 3725%60 = 5). Locale.US keeps
        // ASCII digits whatever the device locale is.
        long seconds = ms / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Minutes are not zero-padded below an hour, so 125000 ms gives 2:05.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Widens the value to long so both overloads share one format.
     */
    public static String formatDuration(int ms) {
        return formatDuration((long) ms);
    }

    /** Shuffles the queue in place with the song at index first (index -1: all of it). */
    public static void shuffleQueue(List<Song> queue, int index) {
        // An index out of range, including -1, leaves every song in the shuffle. Otherwise the
        // current song is taken out first, so it cannot land anywhere else, and is put back at the
        // front. The list must be mutable.
        Song current = index >= 0 && index < queue.size() ? queue.remove(index) : null;
        Collections.shuffle(queue);
        if (current != null) queue.add(0, current);
    }

    /** Saves the playing queue, or with original true the queue in its unshuffled order. */
    public static void saveQueue(Context context, List<Song> queue, Boolean original) {
        AppDatabase db = AppDatabase.getInstance(context);
        // The unshuffled order goes to its own table, apart from the playing order. Each row pairs
        // a song with its index, so reading the rows by index gives this order back. original is
        // unboxed here, so it must not be null.
        if (original) {
            List<TablePlayingQueueOrg> rows = new ArrayList<>();
            for (int i = 0; i < queue.size(); i++) rows.add(new TablePlayingQueueOrg(i, queue.get(i)));
            db.playingQueueOrgDao().replaceQueue(rows);
        } else {
            List<TablePlayingQueue> rows = new ArrayList<>();
            for (int i = 0; i < queue.size(); i++) rows.add(new TablePlayingQueue(i, queue.get(i)));
            db.playingQueueDao().replaceQueue(rows);
        }
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A drawable with no intrinsic size reports -1, and it still gets a 1x1 bitmap, because
        // createBitmap rejects sizes of zero or less. The drawable is then stretched to fill the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()),
                Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /** The drawable tinted with color. */
    public static Drawable tintedDrawable(Context context, int drawableRes, int color) {
        // mutate gives this drawable its own state, so the tint does not spread to other drawables
        // loaded from the same resource. wrap lets DrawableCompat tint it on older platforms as
        // well.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }

    /** Secondary icon colour on a dark (true) or light background. */
    public static int secondaryIconColor(Context context, boolean dark) {
        return dark ? 0xB3FFFFFF : 0x8A000000;
    }

    /** Primary icon colour on a dark (true) or light background. */
    public static int primaryIconColor(Context context, boolean dark) {
        return dark ? 0xFFFFFFFF : 0xDE000000;
    }

    /** The playlist named like R.string.favorites, created when missing. */
    public static Playlist favoritesPlaylist(Context context) {
        String name = context.getString(R.string.favorites);
        // The playlist is found by its localised name on every call, so a change of language
        // points to another playlist. The long MediaStore id is narrowed to int for Playlist.
        return new Playlist((int) getOrCreatePlaylistId(context, name), name);
    }

    /** Whether the song is in the favorites playlist. */
    public static boolean isFavorite(Context context, Song song) {
        // Going through favoritesPlaylist creates that playlist when it is missing, so even this
        // read can write to MediaStore.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", favoritesPlaylist(context).getId());
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID},
                MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?", new String[]{String.valueOf(song.id)}, null)) {
            // A null cursor or any failed query counts as not a favourite.
            return cursor != null && cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static Cursor queryPlaylists(Context context, String selection, String[] args) {
        return PlaylistLoader.queryPlaylists(context, selection, args);
    }

    /** The id of the playlist with this name, created when missing. */
    public static long getOrCreatePlaylistId(Context context, String name) {
        try (Cursor cursor = queryPlaylists(context, MediaStore.Audio.Playlists.NAME + "=?", new String[]{name})) {
            // Only the first column of the first matching row is read, so when several playlists
            // share a name, whichever row comes first wins.
            if (cursor != null && cursor.moveToFirst()) return cursor.getLong(0);
        }
        // This is reached when no playlist has the name or the cursor is null. The try block has
        // already closed the cursor by then.
        return PlaylistLoader.createPlaylist(context, name);
    }

    public static void addToPlaylist(Context context, ArrayList<Song> songs, int playlistId, boolean showToast) {
        PlaylistLoader.addToPlaylist(context, songs, playlistId, showToast);
    }

    /** The songs of the playlists, in each one's order. */
    public static ArrayList<Song> songsOfPlaylists(Context context, ArrayList<Playlist> playlists) {
        ArrayList<Song> songs = new ArrayList<>();
        // Null entries are skipped. Songs come playlist by playlist, each playlist sorted by
        // PLAY_ORDER, and a song that is in two playlists appears twice.
        for (Playlist playlist : playlists) {
            if (playlist == null) continue;
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());
            // AUDIO_ID is given as the column to take song ids from, because in the members table
            // the row id belongs to the membership and not to the song.
            songs.addAll(SongLoader.songsFromCursor(context.getContentResolver().query(uri, null, null, null,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER), MediaStore.Audio.Playlists.Members.AUDIO_ID));
        }
        return songs;
    }

    /** Removes the songs from the playlist. */
    public static void removeFromPlaylist(Context context, ArrayList<Song> songs, int playlistId) {
        // A null list does nothing and posts no event. Otherwise one delete runs per song,
        // matching on audio id, so a song listed twice in the playlist is removed completely.
        if (songs == null) return;
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        for (Song song : songs) {
            context.getContentResolver().delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?",
                    new String[]{String.valueOf(song.id)});
        }
        // This string event tells subscribers on the default EventBus that the playlist changed.
        // It is posted even when no row matched.
        EventBus.getDefault().post("plylstcgd");
    }

    /** Forgets the cached art of the album, after its tags or artwork changed. */
    public static void clearAlbumArtCache(Context context, int albumId) {
        ImageLoader loader = ImageLoader.getInstance();
        // Before the loader is set up, nothing has been cached yet.
        if (!loader.isInited()) return;
        String uri = albumArtUri(albumId).toString();
        // The key is the same albumart URI string that albumArtUri builds, so only images loaded
        // through that URI are evicted.
        MemoryCacheUtils.removeFromCache(uri, loader.getMemoryCache());
        DiskCacheUtils.removeFromCache(uri, loader.getDiskCache());
    }

    /** Enables or disables the view and everything in it. */
    public static void setEnabledRecursively(View view, boolean enabled, boolean unused) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Recurses depth first through every descendant and passes the third argument down
            // unchanged.
            for (int i = 0; i < group.getChildCount(); i++) setEnabledRecursively(group.getChildAt(i), enabled, unused);
        }
    }

    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /** The bitmap scaled to the width, keeping its proportions. */
    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        // A null or zero-width bitmap comes back as it was given, so the division below never
        // divides by zero.
        if (bitmap == null || bitmap.getWidth() == 0) return bitmap;
        // Multiplying first keeps precision: 1000x500 scaled to width 300 gives 500*300/1000 =
        // 150. The floor of 1 keeps createScaledBitmap from getting a zero height.
        int height = Math.max(1, bitmap.getHeight() * width / bitmap.getWidth());
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /** The file name without its extension. */
    public static String fileNameWithoutExtension(String path) {
        if (path == null) return "";
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names that start with a dot whole. So .nomedia stays .nomedia, song.mp3
        // gives song, and a.b.c gives a.b.
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** The video player's options before a source is opened (those of BaseVideoView.initPlayerOptions). */
    public static void setPlayerOptions(IjkMediaPlayer player, boolean accurateSeek, boolean hardwareDecoder) {
        // Both are player-category options, where 1 turns an option on and 0 turns it off. They
        // must be set before the source is prepared.
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec", hardwareDecoder ? 1 : 0);
        player.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "enable-accurate-seek", accurateSeek ? 1 : 0);
    }

    /** The runner of file operations (delete, rename). */
    public static FileCommandRunner fileCommandRunner(Context context) {
        return new FileCommandRunner(context);
    }
}
