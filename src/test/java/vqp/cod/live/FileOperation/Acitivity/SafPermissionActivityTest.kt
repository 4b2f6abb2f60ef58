/*
 * Runs SafPermissionActivity through its lifecycle while listening on LocalBroadcastManager for
 * "com.uplayer.SAF_RESULT", recording each broadcast's "com.uplayer.SAF_GRANTED" extra. The
 * package manager is taught to resolve the document-tree picker intent so the activity can start
 * it. The test then recreates the activity, confirms its dialog, answers the picker request with a
 * tree URI and finishes the screen. Exactly one true must arrive, and only after the screen is
 * destroyed.
 */
package vqp.cod.live.FileOperation.Acitivity

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The write-access request: the picked tree is reported once, when the screen finishes. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class SafPermissionActivityTest {

    @Test
    fun pickedTreeIsReportedOnceAndNotOnRotation() {
        val app = RuntimeEnvironment.getApplication()
        val picker = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
        // Registers a handler so the OPEN_DOCUMENT_TREE intent resolves in the shadow package
        // manager.
        shadowOf(app.packageManager).addResolveInfoForIntent(picker,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "picker"; name = "Picker" } })
        // Collects one entry for each broadcast received, so a duplicate report would show.
        val results = ArrayList<Boolean>()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                results.add(intent.getBooleanExtra("com.uplayer.SAF_GRANTED", false))
            }
        }, IntentFilter("com.uplayer.SAF_RESULT"))

        val controller = Robolectric.buildActivity(SafPermissionActivity::class.java).setup()
        // Recreation, as on rotation, must not send a result by itself.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Boolean>(), results)

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        // The positive button must have started the picker for a result.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(picker.action, request.intent.action)
        // Delivers RESULT_OK with a tree URI, as the picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://picker/tree/1")))
        // Finishing the screen is when the broadcast is expected.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Exactly one broadcast, with granted true, despite the earlier recreate.
        assertEquals(listOf(true), results)
    }
}
