/*
 * Groups independent helpers for the file browser: image-loader options, external-storage paths, a
 * Base64-and-URL string codec, subtitle lookup, layout and overlay checks, event posting and
 * dialog launchers. Dialog helpers cast the context to AppCompatActivity. The codec methods undo
 * each other and, on failure, return their input instead of throwing.
 */
package app.filebrowser

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import app.files.FileActions
import app.settings.LibraryPrefs
import com.android.colorpicker.ColorPickerDialog
import com.nostra13.universalimageloader.core.DisplayImageOptions
import com.nostra13.universalimageloader.core.assist.ImageScaleType
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.greenrobot.eventbus.EventBus
import vqp.cod.live.R

object FileUtils {
    /**
     * RGB_565 stores two bytes per pixel instead of four and drops alpha; IN_SAMPLE_INT scales
     * images down by whole-number factors.
     */
    @JvmField
    val imageOptions: DisplayImageOptions = DisplayImageOptions.Builder()
            .resetViewBeforeLoading(true)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .considerExifParams(false)
            .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
            .bitmapConfig(Bitmap.Config.RGB_565)
            // Bound to the main Looper, so this object may first be touched on any thread.
            .handler(Handler(Looper.getMainLooper()))
            .build()
    val audioDirectory: String = Environment.getExternalStorageDirectory().toString() + "/MPlayer/Audio"
    val videoDirectory: String = Environment.getExternalStorageDirectory().toString() + "/MPlayer/Video"
    val externalDirectory: String = Environment.getExternalStorageDirectory().path
    val markerFilePath: String = Environment.getExternalStorageDirectory().toString() + File.separator + ".dont_del"

    @JvmStatic
    fun isInStorage(path: String): Boolean {
        var path = path
        if (path.startsWith("file://")) {
            path = path.substring(7)
        }

        if (!path.startsWith("/")) {
            return false
        }

        if (path.startsWith(externalDirectory)) {
            return true
        }

        return false

    }

    @JvmStatic
    fun decodeBase64Url(encoded: String): String {
        val result: String
        var encoded = encoded
        result = try {
            encoded = URLDecoder.decode(encoded, "UTF-8")
            val data = Base64.decode(encoded, Base64.DEFAULT)
            String(data, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            try {
                e.printStackTrace()
            } catch (ee: Exception) {
                ee.printStackTrace()
                return ""
            }

            encoded
        }

        return result
    }

    @JvmStatic
    fun dpToPx(dp: Int): Int {
        if (dp == 0) {
            return 0
        }
        val displayMetrics = Resources.getSystem().displayMetrics
        // Truncates toward zero: 3 dp at density 1.5 gives 4.5, returned as 4.
        return (dp * displayMetrics.density).toInt()
    }

    @JvmStatic
    fun encodeBase64Url(text: String): String {
        var result: String
        try {
            // Base64.DEFAULT wraps lines and emits '+', '/' and '=', which URLEncoder then
            // percent-escapes, e.g. '=' becomes "%3D".
            val encodedString = Base64.encodeToString(text.toByteArray(StandardCharsets.UTF_8), Base64.DEFAULT)
            result = URLEncoder.encode(encodedString, "UTF-8")
        } catch (e: Exception) {
            try {
                e.printStackTrace()
            } catch (ee: Exception) {
                ee.printStackTrace()
                return ""
            }

            result = text
        }

        return result
    }

    /**
     * Tries the subtitle folder under external storage first, then the media path with its
     * extension swapped, each in the listed extension order; returns the first existing path or
     * null.
     */
    fun findSubtitle(mediaUrl: String?): String? {
        try {
            val exts = arrayOf(".srt", ".ssa", ".ass", ".scc", ".stl", ".ttml", ".txt")

            for (ext in exts) {
                val subtitleFile = File(Environment.getExternalStorageDirectory().toString() + "/subtitle/" + FileActions.getNameFromPath(mediaUrl) + ext)
                if (subtitleFile.exists()) {
                    return subtitleFile.absolutePath
                }
            }

            var filePath = ""
            try {
                if (mediaUrl != null && mediaUrl.contains("/") && mediaUrl.contains(".")) {
                    // Cuts at the last dot anywhere in the path: "/a/movie.mp4" gives "/a/movie",
                    // so "/a/movie.srt" is tried first; otherwise filePath stays empty.
                    filePath = mediaUrl.substring(0, mediaUrl.lastIndexOf("."))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            for (ext in exts) {
                val subtitleFile = File(filePath + ext)
                if (subtitleFile.exists()) {
                    return subtitleFile.absolutePath
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Landscape gives 6 columns on tablets and 4 on phones; portrait gives 4 and 3. Both flags
     * come from boolean resources.
     */
    fun getGridColumnCount(context: Context): Int {
        return if (isLandscape(context)) {
            if (isTablet(context)) {
                6
            } else {
                4
            }
        } else {
            if (isTablet(context)) {
                4
            } else {
                3
            }
        }
    }

    fun canDrawOverlay(context: Context): Boolean {
        // Below API 23 overlay permission is granted at install, so there is no runtime check and
        // true is returned.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else true

    }

    fun isTablet(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.isTablet)
    }

    fun isLandscape(context: Context): Boolean {
        return context.resources.getBoolean(R.bool.islandscape)
    }

    /**
     * Anything thrown while posting is caught and logged, so callers never see a failure.
     */
    fun postEvent(event: String) {
        try {
            EventBus.getDefault().post(event)
        } catch (e: Throwable) {
            e.printStackTrace()
        }

    }

    /**
     * The cast throws if context is not an AppCompatActivity, before anything reaches the UI thread.
     */
    fun showDialogAsync(context: Context) {
        (context as AppCompatActivity).runOnUiThread(ShowDialogRunnable(context))
    }

    /**
     * The dialog shows the subtitle_color palette in 5 columns with getFolderCollectionId(path,
     * true) as the selected color, and a pick goes to ColorSelectListener. A null path shows
     * nothing, and failures, including a context that is not an AppCompatActivity, are only
     * logged.
     */
    fun showColorPicker(context: Context, path: String?) {
        try {
            if (path == null) {
                return
            }
            val colors = context.resources.getIntArray(R.array.subtitle_color)
            if (LibraryPrefs.instance == null) {
                LibraryPrefs.instance = LibraryPrefs(context)
            }

            val dialog = ColorPickerDialog.newInstance(R.string.color, colors, LibraryPrefs.instance!!.getFolderCollectionId(path, true), 5, ColorPickerDialog.SIZE_SMALL)
            dialog.setOnColorSelectedListener(ColorSelectListener(context, path))
            dialog.show((context as AppCompatActivity).supportFragmentManager, "some_tag")
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
