package app.lock

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import vqp.cod.live.R

/**
 * Asks for write access to the removable storage; the host activity receives the chosen tree as
 * request 818 and stores it under Fpu's "permission".
 */
class PermissionDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.write_access)
            .setMessage(R.string.saf_message)
            .setPositiveButton(R.string.grant_access) { _, _ ->
                requireActivity().startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), 818)
            }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
}
