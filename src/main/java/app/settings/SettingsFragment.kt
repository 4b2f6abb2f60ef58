package app.settings

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.webkit.WebView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceInflater
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import app.dialog.ExcludedFoldersFragment
import app.equalizer.ExcludeDirFragment
import vqp.cod.live.R

/**
 * Registers itself for shared-preference changes in onCreate and unregisters in onDestroy, so the
 * listener lives exactly as long as the fragment.
 */
class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // A null manager means the fragment has not been created yet, so fail fast instead of
        // inflating into nothing.
        val preferenceManager: PreferenceManager =
            this.preferenceManager ?: throw RuntimeException(
                "This should be called after super.onCreate."
            )
        val context: Context = this.context!!
        // Inflate the preference hierarchy without committing defaults until it is attached
        preferenceManager.mNoCommit = true
        var preferenceScreen: PreferenceScreen
        val inflater = PreferenceInflater(context, preferenceManager)
        val xml = context.resources.getXml(R.xml.preferences)
        (try {
            // Inflating with a null parent makes the XML root the returned object; the cast below
            // throws if that root is not a PreferenceScreen.
            inflater.inflate(xml, null)
        } finally {
            // The parser is closed even when inflation throws.
            xml.close()
        }).apply {
                preferenceScreen = this as PreferenceScreen
                preferenceScreen.apply {
                    onAttachedToHierarchy(preferenceManager)
                    // While mNoCommit is true, default values are collected in one editor; this
                    // writes them once, after the tree is attached.
                    preferenceManager.mEditor?.apply()
                }
            }
        // Restored so later preference writes commit straight away again.
        preferenceManager.mNoCommit = false
        // A non-null rootKey selects a nested screen; any other preference type under that key is
        // rejected.
        if (rootKey != null) {
            val preference: Preference? = preferenceScreen.findPreference(rootKey)
            if (preference !is PreferenceScreen) {
                throw IllegalArgumentException(
                    "Preference object with key $rootKey is not a " +
                            "PreferenceScreen"
                )
            }
            preferenceScreen = preference
        }
        // Replace the current root screen and schedule binding of the preferences
        val oldRoot: PreferenceScreen? = preferenceManager.mPreferenceScreen
        var canHandle = false
        // Identity check: setting the same screen again does not rebind the list.
        if (preferenceScreen !== oldRoot) {
            oldRoot?.O()
            preferenceManager.mPreferenceScreen = preferenceScreen
            canHandle = true
        }
        if (canHandle) {
            mHavePrefs = true
            // Binding is queued only after init, and at most once, even if this runs repeatedly.
            if (mInitDone && !mHandler.hasMessages(1)) {
                mHandler.obtainMessage(1).sendToTarget()
            }
        }
        // Each key must exist in R.xml.preferences or the !! throws. The indices must match the
        // cases in PreferenceClickListener.
        findPreference<Preference?>(getString(R.string.key_vid_hide_list))!!.onPreferenceClickListener = SettingsFragment.PreferenceClickListener(0,this)
        findPreference<Preference?>(getString(R.string.key_mus_hide_list))!!.onPreferenceClickListener = SettingsFragment.PreferenceClickListener(1,this)
        findPreference<Preference?>(getString(R.string.key_license))!!.onPreferenceClickListener = SettingsFragment.PreferenceClickListener(2, this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferenceManager.preferenceScreen.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
    }
    override fun onDestroy() {
        preferenceManager.preferenceScreen.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroy()
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
    }

    // which: 0 = video hide list, 1 = music hide list, 2 = licenses
    class PreferenceClickListener(private val which: Int, private val Owner: Any) : Preference.OnPreferenceClickListener {

        /**
         * Owner must be a SettingsFragment or the cast throws. Returns false in every case.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            when(which){
                0-> ExcludeDirFragment().show((Owner as SettingsFragment).parentFragmentManager, "")
                1-> ExcludedFoldersFragment().show((Owner as SettingsFragment).parentFragmentManager, "")
                2 -> {
                    var alertDialog: AlertDialog? = null
                    val context = (Owner as SettingsFragment).requireContext();
                    // If the WebView or dialog cannot be created, alertDialog stays null and
                    // nothing is shown.
                    try {
                        val webView = WebView(context);
                        webView.loadUrl("file:///android_asset/licenses.html");
                        alertDialog = AlertDialog.Builder(context)
                            .setTitle(R.string.license)
                            .setView(webView)
                            .setPositiveButton(android.R.string.ok, null)
                            .create();
                    } catch (ex: java.lang.Exception) { };
                    alertDialog?.show();
                }
            }
            return false
        }

    }
}
