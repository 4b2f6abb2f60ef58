package app.nativead

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import app.video.folders.BaseViewHolder
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import vqp.cod.live.R

class NativeAdViewHolder(view: View) : BaseViewHolder(view) {

    val adView: UnifiedNativeAdView

    init {
        // The layout must contain R.id.ad_view as a UnifiedNativeAdView, or this cast throws.
        adView = view.findViewById(R.id.ad_view)

        // Register the view used for each individual asset.
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_icon);
    }

    /** The ad this row shows; null until AdLoader hands one in. */
    var nativeAd: UnifiedNativeAd? = null

    /**
     * Shows the row with its ad, or collapses it when there is none.
     */
    fun bindAd() {
        val ad = nativeAd ?: return hide()
        (adView.headlineView as TextView).text = ad.headline
        (adView.bodyView as TextView).text = ad.body
        (adView.callToActionView as TextView).text = ad.callToAction
        (adView.iconView as ImageView).setImageDrawable(ad.icon?.drawable)
        adView.setNativeAd(ad)
        show()
    }
}
