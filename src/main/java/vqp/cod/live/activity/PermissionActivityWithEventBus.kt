/*
 * Gives its subclasses EventBus registration for their whole lifetime and a storage permission
 * check and request. The request goes out with STORAGE_REQUEST, and the system's answer is passed
 * through onRequestPermissionsResult to EasyPermissions, which runs the methods on this activity
 * annotated with that request code. Registration happens in onCreate and ends in onDestroy, so a
 * subclass receives events only between the two.
 */
package vqp.cod.live.activity

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import org.greenrobot.eventbus.EventBus
import pub.devrel.easypermissions.EasyPermissions
import vqp.cod.live.R

/**
 * Base of the editor and floating screens: asks for storage access with request code
 * STORAGE_REQUEST, so the subclasses' @AfterPermissionGranted(STORAGE_REQUEST) methods run once it
 * is granted, and keeps the activity registered on the EventBus while it exists (every subclass
 * has an @Subscribe onMessageEvent).
 */
open class PermissionActivityWithEventBus : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // EventBus throws when an object is registered twice, so the check keeps a repeated
        // onCreate on the same instance from failing.
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    fun hasStoragePermission(): Boolean = EasyPermissions.hasPermissions(this, *storagePermissions())

    fun requestStoragePermission() {
        EasyPermissions.requestPermissions(this, getString(R.string.storage_permission_rationale),
                STORAGE_REQUEST, *storagePermissions())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Without this hand-off, a granted request would never reach the annotated methods.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    fun findCachedView(id: Int): View? = findViewById(id)

    private fun storagePermissions(): Array<String> =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) arrayOf(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO)
            else arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

    companion object {
        const val STORAGE_REQUEST = 123
    }
}
