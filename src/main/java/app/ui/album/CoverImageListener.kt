/*
 * Image-loader callback for a cover view that reacts only to failure. When loading fails, it puts
 * the default music drawable into the img_cover view found under coverView; start, completion and
 * cancellation are ignored.
 */
package app.ui.album

import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import app.constants.ViewIds
import com.nostra13.universalimageloader.core.assist.FailReason
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener
import vqp.cod.live.R

class CoverImageListener(private val coverView: View) : ImageLoadingListener {

    override fun onLoadingStarted(imageUri: String?, view: View?) {

    }

    override fun onLoadingFailed(imageUri: String?, view: View?, failReason: FailReason?) {
        coverView.findViewById<ImageView>(ViewIds.img_cover).setImageResource(R.drawable.ic_musicx)
    }

    override fun onLoadingComplete(imageUri: String?, view: View?, loadedImage: Bitmap?) {

    }

    override fun onLoadingCancelled(imageUri: String?, view: View?) {

    }

}
