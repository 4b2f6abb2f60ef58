/*
 * The style is set in onCreate and the size in onStart, and the view teardown hooks run before the
 * base class's own.
 */
package app.folder.base

import android.os.Bundle
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment

/**
 * Base of the small screens shown with show(fm, tag) as a dialog, or added into a container by a
 * transaction (then it is a plain fragment). fullScreen makes the dialog fill the window; style is
 * the DialogFragment style (STYLE_NO_TITLE is 1). It does not register on the EventBus: the
 * subclasses that listen do that themselves.
 */
open class BaseFragment(private val fullScreen: Boolean = false, private val style: Int = 0) : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set before the dialog is created, which happens after onCreate.
        setStyle(style, 0)
    }

    override fun onStart() {
        super.onStart()
        // Runs after super.onStart has shown the dialog; used as a plain fragment, dialog is null
        // and this does nothing.
        if (fullScreen) dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onDestroyView() {
        clearViewCache()
        onClearView()
        super.onDestroyView()
    }

    /** Drops views a subclass looked up and kept. */
    open fun clearViewCache() {}

    open fun onClearView() {}
}
