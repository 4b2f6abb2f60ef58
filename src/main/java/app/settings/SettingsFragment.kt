/*
 * Shows the preference screen from R.xml.preferences and wires three of its entries to actions
 * through PreferenceClickListener. Two entries open hide-list dialog fragments, and the third
 * shows bundled license HTML in a WebView inside an AlertDialog. The fragment registers itself as
 * a shared-preference change listener in onCreate and unregisters in onDestroy, so it stays
 * registered for the fragment's whole lifetime. The change callback itself does nothing.
 */
package app.settings

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.webkit.WebView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import app.dialog.ExcludedFoldersFragment
import app.equalizer.ExcludeDirFragment
import vqp.cod.live.R

class SettingsFragment : PreferenceFragmentCompat(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preferences, rootKey)
        // The !! means each of these three keys must exist in the preference XML, or building the
        // screen throws.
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
    class PreferenceClickListener(private val which: Int, private val owner: SettingsFragment) : Preference.OnPreferenceClickListener {

        /**
         * Returns false in every case.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            when(which){
                // Both hide-list dialogs are shown on the parent fragment manager with an empty
                // tag.
                0-> ExcludeDirFragment().show(owner.parentFragmentManager, "")
                1-> ExcludedFoldersFragment().show(owner.parentFragmentManager, "")
                2 -> {
                    var alertDialog: AlertDialog? = null
                    val context = owner.requireContext();
                    // Any exception while building the WebView or the dialog leaves alertDialog
                    // null, so the click shows nothing.
                    try {
                        val webView = WebView(context);
                        // Loads licenses.html from the app's assets folder.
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
