/*
 * Holds the single Room database through which the DAOs below reach the folder, playlist, video,
 * history, count and queue tables. getInstance builds it lazily on the first call and returns the
 * same object afterwards, so every caller shares one database.
 */
package vqp.cod.live.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import app.data.contract.ExcludedDirDao;
import app.data.contract.PlaylistDao;
import app.data.contract.VideoExcludeDao;
import app.data.table.FolderEntry;
import app.data.table.TableMusicCount;
import app.data.table.TableMusicHistory;
import app.data.table.TablePlayingQueue;
import app.data.table.TablePlayingQueueOrg;
import app.db.table.TableFolder;
import app.db.table.TablePlaylist;
import app.db.table.TablePlaylistDetails;
import app.db.table.TableVideoDb;
import app.media.player.music.data.contract.MusicCountDao;
import app.media.player.music.data.contract.MusicHistoryDao;
import app.media.player.music.data.contract.PlayingQueueDao;
import app.media.player.music.data.contract.PlayingQueueOrgDao;
import app.video.db.dao.VideoDao;

/**
 * The app's one Room database. Queries may run on the main thread, as the services and several
 * screens query there.
 */
@Database(entities = {TableFolder.class, TablePlaylist.class, TablePlaylistDetails.class, TableVideoDb.class,
        FolderEntry.class, TableMusicHistory.class, TableMusicCount.class, TablePlayingQueue.class,
        TablePlayingQueueOrg.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    // volatile makes the fully built instance visible to threads that skip the synchronized block.
    private static volatile AppDatabase instance;

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                // Checked again inside the lock, since another thread may have built the instance
                // while this one waited.
                if (instance == null) {
                    // The application context keeps the singleton from holding on to whichever
                    // activity or service called first; the database file is named app_database.
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app_database")
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return instance;
    }

    // Room generates the bodies of these abstract DAO getters.
    public abstract ExcludedDirDao excludedDirDao();

    public abstract VideoExcludeDao videoExcludeDao();

    public abstract PlaylistDao playlistDao();

    public abstract VideoDao videoDao();

    public abstract PlayingQueueDao playingQueueDao();

    public abstract PlayingQueueOrgDao playingQueueOrgDao();

    public abstract MusicHistoryDao musicHistoryDao();

    public abstract MusicCountDao musicCountDao();
}
