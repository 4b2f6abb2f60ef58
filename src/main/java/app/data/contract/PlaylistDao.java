/*
 * Room DAO for video playlists in TablePlaylist and their entries in TablePlaylistDetails, linked
 * by playlist_id. Playlists and entries each carry a sortOrder that the update methods rewrite one
 * row at a time.
 */
package app.data.contract;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import java.util.List;

import app.db.table.TablePlaylist;
import app.db.table.TablePlaylistDetails;

/**
 * Video playlists and their entries.
 */
@Dao
public interface PlaylistDao {

    @Query("SELECT * FROM TablePlaylist")
    List<TablePlaylist> getAllPlaylists();

    @Query("SELECT playlistName FROM TablePlaylist WHERE id = :id")
    String getPlaylistName(long id);

    /**
     * Entries come back in their sortOrder, which updateSortOrder sets for each entry id.
     */
    @Query("SELECT * FROM TablePlaylistDetails WHERE playlist_id = :id ORDER BY sortOrder")
    List<TablePlaylistDetails> getPlaylistVideos(long id);

    /**
     * Returns the row id Room assigned to the new playlist.
     */
    @Insert
    long insertPlaylist(TablePlaylist playlist);

    @Insert
    void insertDetails(List<TablePlaylistDetails> entries);

    @Delete
    void delete(List<TablePlaylistDetails> entries);

    @Query("UPDATE TablePlaylistDetails SET sortOrder = :sortOrder WHERE id = :id")
    void updateSortOrder(long id, int sortOrder);

    @Query("UPDATE TablePlaylist SET sortOrder = :sortOrder WHERE id = :id")
    void updatePlaylistSortOrder(long id, int sortOrder);

    @Query("UPDATE TablePlaylist SET playlistName = :name WHERE id = :id")
    void renamePlaylist(long id, String name);

    /**
     * This query touches TablePlaylist only; the entries are cleared through deletePlaylistVideos
     * with the same id.
     */
    @Query("DELETE FROM TablePlaylist WHERE id = :id")
    void deletePlaylist(long id);

    @Query("DELETE FROM TablePlaylistDetails WHERE playlist_id = :playlistId")
    void deletePlaylistVideos(long playlistId);
}
