/*
 * Carries a Drawable next to its text; setImageDrawable and the downloadedDrawable property set
 * the same field, and the view never draws it.
 */
package vqp.cod.live.thumb

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * A text view that keeps the drawable of the task filling it (VideoDurationLoader's link from the
 * view back to its task); the drawable is not shown.
 */
class AsynchTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        AppCompatTextView(context, attrs) {

    var downloadedDrawable: Drawable? = null

    fun setImageDrawable(drawable: Drawable?) {
        downloadedDrawable = drawable
    }
}
