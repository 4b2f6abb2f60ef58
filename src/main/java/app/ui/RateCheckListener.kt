/*
 * Copies Firebase Remote Config values into LibraryPrefs once a config task completes
 * successfully, doing the work off the caller's thread via Helpers.runInBackground. Three scalar
 * values are each written and applied at once, while promotion strings parsed from a JSON value
 * are staged on a separate editor that is applied at the end. Every exception is printed or
 * swallowed, so a failed or partial fetch never reaches the caller.
 */
package app.ui

import app.settings.LibraryPrefs
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.json.JSONObject
import vqp.cod.live.R
import vqp.cod.live.activity.MainActivity

class RateCheckListener(private val activity: MainActivity, private val settings: FirebaseRemoteConfig) : OnCompleteListener<Boolean> {

    override fun onComplete(task: Task<Boolean>) {
        try {
            if (task.isSuccessful) {
                app.util.Helpers.runInBackground {
                    if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(activity)
                    val prefs = LibraryPrefs.instance!!

                    val editor = prefs.edit()

                    try {
                        val minRate = settings.getLong("min_rate")
                        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(activity)
                        LibraryPrefs.instance!!.prefs.edit().putLong("min_rate", minRate).apply()

                        val showInter = settings.getBoolean("show_interstitial")
                        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(activity)
                        LibraryPrefs.instance!!.prefs.edit().putBoolean("show_interstitial", showInter).apply()

                        val interDelay = settings.getLong("inter_delay_sec")
                        if (LibraryPrefs.instance == null) LibraryPrefs.instance = LibraryPrefs(activity)
                        // The remote key inter_delay_sec is stored locally under inter_delay.
                        LibraryPrefs.instance!!.prefs.edit().putLong("inter_delay", interDelay).apply()
                        // Activated config first, then defaults, else an empty string
                        val obj = settings.getString("promojson")
                        // If the JSON has no entry for the current locale under langs,
                        // getJSONObject throws and none of the three promo strings are staged,
                        // while the scalars above are already saved.
                        val json = JSONObject(obj)
                        var promoPkg = json.getString("promo_pkg")
                        val intentPkg = json.getString("intent_pkg")
                        val obj2 = json.getJSONObject("langs")
                            .getJSONObject(activity.getString(R.string.key_locale))
                        val intentType = obj2.getString("intent_t")
                        editor.putString("intent_t", intentType)
                        editor.putString("promo_pkg", promoPkg)
                        editor.putString("intent_pkg", intentPkg)

                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    }

                    // This also runs after the inner catch, and at that point the editor holds
                    // either all three promo strings or none of them.
                    editor.apply()
                }
            }
        } catch (ignored: Exception) {}
    }
}
