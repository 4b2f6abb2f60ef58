/*
 * Counts music tracks per release year from the media store and publishes the list to observers of
 * years. loadYears runs queryYears on an IO coroutine tied to this view model and posts the
 * result, so an observer on the main thread receives it. selectedYears is a plain list the view
 * model only holds.
 */
package app.audio.viewmodel

import android.content.Context
import android.provider.MediaStore
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.filebrowser.PreferenceUtils
import app.filebrowser.SongActions
import app.filebrowser.model.IntPair
import app.settings.LibraryPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Each entry pairs a year with the number of music tracks of that year.
 */
class YearsViewModel : ViewModel() {
    val years = MutableLiveData<ArrayList<IntPair?>>()
    val selectedYears = ArrayList<Int>()

    /**
     * Blocking query over the tracks that the year's songs list shows (music, long enough, not in
     * an excluded folder), in the order stored for section 110. Tracks without a year are left
     * out.
     */
    fun queryYears(context: Context): ArrayList<IntPair?> {
        // Rows with a year of 0 or less are filtered out by the query itself, so every entry has a
        // positive year.
        val selection = StringBuilder(MediaStore.Audio.Media.IS_MUSIC + " != 0 AND " + MediaStore.Audio.Media.YEAR + " > 0")
        val args = ArrayList<String>()
        val minDuration = PreferenceUtils.getInstance(context).minDuration(context)
        // A minimum of 0 adds neither a clause nor an argument, which keeps the single ?
        // placeholder in step with args.
        if (minDuration > 0) {
            selection.append(" AND " + MediaStore.Audio.Media.DURATION + " > ?")
            args.add(minDuration.toString())
        }
        SongActions.appendExcludedFolders(context, selection)
        val list = ArrayList<IntPair?>()
        try {
            // A null cursor, or an exception from the query, leaves the list empty; an exception
            // part way through the read keeps the entries counted so far.
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Audio.Media.YEAR),
                selection.toString(), args.toTypedArray(), LibraryPrefs.instance(context).getSortClause(110)
            )?.use {
                // Rows are sorted by year, so equal years are adjacent: 2001, 2001, 1999 give
                // [2001:2, 1999:1].
                while (it.moveToNext()) {
                    val year = it.getInt(0)
                    val last = list.lastOrNull()
                    if (last != null && last.first == year) list[list.size - 1] = IntPair(year, last.second + 1)
                    else list.add(IntPair(year, 1))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return list
    }

    fun loadYears(context: Context) {
        // postValue, not setValue, because this runs on an IO thread.
        viewModelScope.launch(Dispatchers.IO) { years.postValue(queryYears(context)) }
    }
}
