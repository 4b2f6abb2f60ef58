/*
 * Reads and writes library sort settings, playback progress and saved lists in one private
 * SharedPreferences file named "localpref". Each section's sort state is spread over three keys:
 * an ascending flag, a menu item id and a sort clause string. saveSortItem writes the item id and
 * clause together, and getSortClause joins the stored clause with the flag. Folder and video
 * sorting instead keeps a numeric order code per menu id plus an "asnd" flag, which
 * resolveSortOrder combines into one code. Most readers catch any exception, print it and fall
 * back to a default, and the companion object keeps a shared instance.
 */
package app.settings

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson

import java.util.ArrayList

import vqp.cod.live.R
import vqp.cod.live.video.model.Foldertype
import vqp.cod.live.video.model.ObjLastPlayed

/**
 * Class for custom local data save and retrieval
 */
class LibraryPrefs(val context: Context) {

    /**
     * Opened once per instance; every getter and writer below goes through this object, so all
     * keys share one file.
     */
    val prefs: SharedPreferences = context.getSharedPreferences("localpref", Context.MODE_PRIVATE)

    /**
     * Returns the same object as prefs.
     */
    val preferences: SharedPreferences
        get() = prefs

    /**
     * These strings are the stored key names, so renaming one leaves values already saved under
     * the old name unread.
     */
    val selectedLibraryKey = "sel_lib"
    val videoFolderKey = "vidfolv1"
    val lastKnownVideoFolderKey = "lkdvidfolv1"

    fun edit(): SharedPreferences.Editor {
        return prefs.edit()
    }

    /**
     * The key is the path with a suffix appended directly, e.g. path "/a" with video true reads
     * key "/avidfolcol"; it returns -1 when nothing is stored.
     */
    fun getFolderCollectionId(folderPath: String, video: Boolean): Int {
        val suffix = if (video) "vidfolcol" else "musfolcol"
        return prefs.getInt(folderPath + suffix, -1)
    }

    // section codes: 97 queue, 99 songs, 100 artists, 101 albums, 103 playlists, 110 years
    fun isAscending(key: Int): Boolean {
        // Every section except years defaults to ascending when unset. A code outside the list
        // falls through to true, and so does a stored value of another type, because getBoolean
        // throws ClassCastException and the catch swallows it.
        try {
            when (key) {
                99 -> {
                    return prefs.getBoolean("key_songasc", true)
                }
                100 -> {
                    return prefs.getBoolean("key_artistasc", true)
                }
                101 -> {
                    return prefs.getBoolean("key_albumasc", true)
                }
                103 -> {
                    return prefs.getBoolean("key_playlistasc", true)
                }
                110 -> {
                    return prefs.getBoolean("key_yearasc", false)
                }
                97 -> {
                    return prefs.getBoolean("key_queueasc", true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * Detail-view order exists only for artists, albums and years; every other code, including
     * songs and the queue, reads as ascending.
     */
    fun isDetailAscending(key: Int): Boolean {
        try {
            when (key) {
                100 -> {
                    return prefs.getBoolean("key_artist_detasc", true)
                }
                101 -> {
                    return prefs.getBoolean("key_album_detasc", true)
                }
                110 -> {
                    return prefs.getBoolean("key_year_detasc", true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * Retrieve the id of the menu item for sorting songs, artists, etc. [id] is the section
     */
    fun getSortItemId(id: Int): Int {
        // Defaults are R.id menu item ids. The queue code 97 has no entry, so like any unknown
        // section it gets -1.
        try {
            when (id) {
                99 -> {
                    return prefs.getInt("key_songitmid", R.id.action_title)
                }
                100 -> {
                    return prefs.getInt("key_artstitmid", R.id.action_artist)
                }
                101 -> {
                    return prefs.getInt("key_albmitmid", R.id.action_album)
                }
                103 -> {
                    return prefs.getInt("key_playlistitmid", R.id.action_title)
                }
                110 -> {
                    return prefs.getInt("key_yearitmid", R.id.action_year)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return -1
    }

    /**
     * Retrieve the sort clause for a given section. [id] is the section
     */
    fun getSortClause(id: Int): String? {
        // The direction comes from isAscending for the same section, so toggleAscending changes
        // the result without touching the stored clause.
        val add = if (isAscending(id)) "" else " DESC"
        try {
            when (id) {
                99 -> {
                    // E.g. songs with nothing stored and the flag false give "title COLLATE NOCASE
                    // DESC". The default clauses end in a space, so the suffix adds a second one.
                    return prefs.getString("key_songsort", "title COLLATE NOCASE ")!! + add
                }
                100 -> {
                    return prefs.getString("key_artistsort", "artist COLLATE NOCASE ")!! + add
                }
                101 -> {
                    return prefs.getString("key_albumsort", "album COLLATE NOCASE ")!! + add
                }
                103 -> {
                    return prefs.getString("key_playlistsort", "name COLLATE NOCASE ")!! + add
                }
                110 -> {
                    return prefs.getString("key_yearsort", "year")!! + add
                }
                97 -> {
                    // The queue has no default clause. With nothing stored, getString returns
                    // null, the !! throws, the catch prints it and the method returns null.
                    return prefs.getString("key_queuesort", null)!! + add
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Also returned for a section code outside the list.
        return null
    }

    fun getSelectedLibrary(): Int {
        // Defaults to the music action id when no library has been saved.
        return prefs.getInt(selectedLibraryKey, R.id.action_music)
    }

    /**
     * Read the stored "asnd" flag for [menuId], which picks between the two variants of a sort order
     */
    fun isFolderSortAscending(menuId: Int): Boolean {
        try {
            when (menuId) {
                // Only menu ids 4, 5 and 6 have flags; any other id reads as true.
                4 -> return prefs.getBoolean("4asnd", true)

                5 -> return prefs.getBoolean("5asnd", true)

                6 -> return prefs.getBoolean("6asnd", true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    /**
     * Get the id of the current sort menu item for folders for [menuId]
     */
    fun getSortMenuId(menuId: Int): Int {
        try {
            when (menuId) {
                // Each menu id keeps its own item id, and all default to the title item; unknown
                // ids get it too.
                4 -> return prefs.getInt("4sort_menu", R.id.action_title)

                5 -> return prefs.getInt("5sort_menu", R.id.action_title)

                6 -> return prefs.getInt("6sort_menu", R.id.action_title)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return R.id.action_title
    }

    /**
     * Resolve the sort order, based on the user's stored value for [menuId]
     */
    fun resolveSortOrder(context: Context, menuId: Int): Int {
        // The result is an order code taken from pairs: the first value of a pair is returned when
        // the flag is true and the next one when it is false, e.g. 106 or 107.
        try {
            // This single flag, read for menuId, governs every key consulted below, including the
            // video and browser keys reached from menu 4.
            val ascending = isFolderSortAscending(menuId)
            when (menuId) {
                4 -> {
                    // Menu 4 tries three stored codes in turn, allfoldersort, then vidsort, then
                    // browsersort, and uses the first known value. E.g. allfoldersort 108 with
                    // vidsort unset and the flag false yields 107.
                    val folderOrder = prefs.getInt("allfoldersort", 100)

                    when {
                        folderOrder == 100 -> return if (!ascending) 101 else 100
                        folderOrder == 102 -> return if (ascending) 102 else 103
                        folderOrder == 104 -> return if (ascending) 104 else 105
                        else -> {
                            // videos order value
                            val videoOrder = prefs.getInt("vidsort", 106)// for videos

                            when {
                                videoOrder == 106 -> return if (ascending) 106 else 107
                                videoOrder == 108 -> return if (ascending) 108 else 109
                                videoOrder == 110 -> return if (ascending) 110 else 111
                                videoOrder == 112 -> return if (ascending) 112 else 113
                                else -> {
                                    // folder sorting value
                                    val browserOrder = prefs.getInt("browsersort", 100)

                                    when {
                                        browserOrder == 100 -> return if (!ascending) 101 else 100
                                        browserOrder == 102 -> return if (ascending) 102 else 103
                                        browserOrder == 1006 -> return if (ascending) 1006 else 1007
                                        browserOrder == 1008 -> return if (ascending) 1008 else 1009
                                    }
                                }
                            }
                        }
                    }
                }
                5 -> {
                    // Menu 5 skips allfoldersort, starts at vidsort and falls back to browsersort.
                    val videoOrder = prefs.getInt("vidsort", 106)// for videos

                    when {
                        videoOrder == 106 -> return if (ascending) 106 else 107
                        videoOrder == 108 -> return if (ascending) 108 else 109
                        videoOrder == 110 -> return if (ascending) 110 else 111
                        videoOrder == 112 -> return if (ascending) 112 else 113
                        else -> {
                            // folder sorting value
                            val browserOrder = prefs.getInt("browsersort", 100)

                            when {
                                browserOrder == 100 -> return if (!ascending) 101 else 100
                                browserOrder == 102 -> return if (ascending) 102 else 103
                                browserOrder == 1006 -> return if (ascending) 1006 else 1007
                                browserOrder == 1008 -> return if (ascending) 1008 else 1009
                            }
                        }
                    }
                }
                6 -> {
                    // Menu 6 reads only browsersort, whose known codes are 100, 102, 1006 and
                    // 1008.
                    val browserOrder = prefs.getInt("browsersort", 100)

                    when {
                        browserOrder == 100 -> return if (!ascending) 101 else 100
                        browserOrder == 102 -> return if (ascending) 102 else 103
                        browserOrder == 1006 -> return if (ascending) 1006 else 1007
                        browserOrder == 1008 -> return if (ascending) 1008 else 1009
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Reached when no stored code matches or after an exception: 100 for menu 4, and 108 for
        // 5, 6 and any other id.
        return if (menuId == 4) 100 else 108
    }

    /**
     * Get the saved progress for a file. [path] is the file in question
     */
    fun getSavedProgress(path: String?): Int {
        // Returns the percent that saveProgress stored under the path plus "prog100", or 0 when
        // none exists. A null path builds the key "nullprog100", which saveProgress never writes.
        return prefs.getInt(path + "prog100", 0)
    }

    fun getLastPlayed(): ObjLastPlayed? {
        try {
            val gson = Gson()
            // An unset key reads as the empty string, which returns null before Gson runs.
            // Malformed JSON throws, is caught, and also gives null.
            val json = prefs.getString("lastplyed", "")
            if (json == "") {
                return null
            }
            return gson.fromJson(json, LastPlayedTypeToken().type)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Save a value to local prefs. [key] is the key with which the int will be saved
     */
    fun saveInt(key: String, value: Int) {
        // apply updates memory at once and writes to disk in the background, unlike the blocking
        // commit calls used by the sort writers.
        val editor = prefs.edit()
        editor.putInt(key, value)
        editor.apply()
    }

    fun saveFolderList(list: ArrayList<Foldertype>?, video: Boolean) {
        val editor = prefs.edit()
        val gson = Gson()
        // A null list is serialized as the JSON literal null.
        val json = gson.toJson(list)

        // Each key holds one list, so a later call with the same flag replaces the earlier one.
        editor.putString(if (video) lastKnownVideoFolderKey else videoFolderKey, json)
        editor.apply()
    }

    fun saveProgress(path: String?, progress: Long, duration: Long) {
        // A progress of -1 or a null path stores nothing.
        if (progress != -1L && path != null) {
            val endtime = duration - progress

            // Progress is kept only when it is past 5000 and more than 10000 from the end. Earlier
            // or near-finished positions leave the previous value in place.
            if (progress > 5000 && endtime > 0 && endtime > 10000) {
                // Stored as a whole percent, truncated: progress 60000 of 120000 leaves 60000
                // remaining and saves 50.
                val percent = ((progress.toFloat() / duration) * 100).toInt()
                val editor = prefs.edit()
                editor.putInt("$path" + "prog100", percent)
                editor.apply()
            }
        }
    }

    fun toggleAscending(key: Int) {
        try {
            val sort: String
            when (key) {
                99 -> sort = "key_songasc"
                100 -> sort = "key_artistasc"
                101 -> sort = "key_albumasc"
                103 -> sort = "key_playlistasc"
                110 -> sort = "key_yearasc"
                97 -> sort = "key_queueasc"
                else -> return
            }

            // Reads the current flag and writes its inverse with commit, which blocks until
            // written; a code outside the list returns before any edit.
            prefs.edit().putBoolean(sort, !isAscending(key)).commit()

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Save a recently selected sort item for one of the major sections. [section] is the section, [itemId] is the sort menu item id
     */
    fun saveSortItem(section: Int, itemId: Int) {
        // An itemId that a section does not list leaves sort null. putString with null removes the
        // clause key, so getSortClause falls back to its default while the item id is still saved.
        try {
            // Both keys go out in one commit.
            val editor = prefs.edit()
            var sort: String? = null
            when (section) {
                99 -> {
                    when (itemId) {
                        R.id.action_title -> sort = "title COLLATE NOCASE "
                        R.id.action_artist -> sort = "artist COLLATE NOCASE "
                        R.id.action_duration -> sort = "duration"
                        R.id.action_album -> sort = "album COLLATE NOCASE "
                        R.id.action_date -> sort = "date_added"
                    }

                    editor.putInt("key_songitmid", itemId)
                    editor.putString("key_songsort", sort)
                }
                100 -> {
                    when (itemId) {
                        R.id.action_artist -> sort = "artist COLLATE NOCASE "
                        R.id.action_number_of_album -> sort = "number_of_albums"
                        R.id.action_number_of_track -> sort = "number_of_tracks"
                    }
                    editor.putInt("key_artstitmid", itemId)
                    editor.putString("key_artistsort", sort)
                }
                101 -> {
                    when (itemId) {
                        R.id.action_album -> sort = "album COLLATE NOCASE "
                        R.id.action_artist -> sort = "artist COLLATE NOCASE "
                        R.id.action_date -> sort = "date_added"
                    }
                    editor.putInt("key_albmitmid", itemId)
                    editor.putString("key_albumsort", sort)
                }
                103 -> {
                    when (itemId) {
                        R.id.action_date -> sort = "date_added"
                        R.id.action_title -> sort = "name COLLATE NOCASE "
                    }
                    editor.putInt("key_playlistitmid", itemId)
                    editor.putString("key_playlistsort", sort)
                }
                110 -> {
                    when (itemId) {
                        R.id.action_year -> sort = "year"
                    }
                    editor.putInt("key_yearitmid", itemId)
                    editor.putString("key_yearsort", sort)
                }
            }
            // An unknown section commits an empty edit.
            editor.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Flip the stored "asnd" flag for [menuId]; for 4 and 5 the flags of the following items are written too,
     * each from a fresh read of the flag for [menuId].
     */
    fun toggleFolderSortAscending(context: Context?, menuId: Int) {
        try {
            //toggle the value now
            when (menuId) {
                4 -> {
                    // Each later write reads the already flipped flag for menuId. E.g. for 4 with
                    // 4asnd true: 4asnd becomes false, 5asnd and 6asnd become true.
                    prefs.edit().putBoolean("4asnd", !isFolderSortAscending(menuId)).commit()
                    prefs.edit().putBoolean("5asnd", !isFolderSortAscending(menuId)).commit()
                    prefs.edit().putBoolean("6asnd", !isFolderSortAscending(menuId)).commit()
                }
                // For 5, 6asnd ends up equal to the old value of 5asnd, because it is written
                // after 5asnd flips.
                5 -> {
                    prefs.edit().putBoolean("5asnd", !isFolderSortAscending(menuId)).commit()
                    prefs.edit().putBoolean("6asnd", !isFolderSortAscending(menuId)).commit()
                }
                6 -> {
                    // Menu 6 flips only its own flag; ids outside 4 to 6 write nothing.
                    prefs.edit().putBoolean("6asnd", !isFolderSortAscending(menuId)).commit()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Save the sort order [sortOrder] and the sort menu item [id] for [menuId]
     */
    fun saveSortMenu(sortOrder: Int, menuId: Int, id: Int) {
        try {
            // sortOrder is the code that resolveSortOrder reads back; both keys go out in one
            // commit.
            val editor = prefs.edit()
            // Each menu writes its own item key and order key, but resolveSortOrder for 4 may
            // still read the vidsort and browsersort values written through 5 and 6.
            when (menuId) {
                4 -> {
                    editor.putInt("4sort_menu", id)
                    editor.putInt("allfoldersort", sortOrder)
                }
                5 -> {
                    editor.putInt("5sort_menu", id)
                    editor.putInt("vidsort", sortOrder)
                }
                6 -> {
                    editor.putInt("6sort_menu", id)
                    editor.putInt("browsersort", sortOrder)
                }
            }
            editor.commit()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * instance(context) keeps the Context from the first call, and later calls return that object
     * and ignore their argument. Callers can also assign or clear the public var directly.
     */
    companion object {
        /**
         * The shared instance; null until set.
         */
        var instance: LibraryPrefs? = null

        /** The shared instance, created on first use. */
        fun instance(context: Context): LibraryPrefs = instance ?: LibraryPrefs(context).also { instance = it }
    }
}
