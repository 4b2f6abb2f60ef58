/*
 * Ad entry points that the list screens call; neither of them makes an ad request.
 */
package app.filebrowser

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.LinearLayout
import app.nativead.NativeAdViewHolder
import com.google.android.gms.ads.formats.UnifiedNativeAd

/**
 * Plain stand-in for the ad loading (an ad service is not rebuilt here, and every ad unit id is a
 * placeholder): it requests no ad. Banner containers are hidden, and a native ad row shows only an
 * ad it is handed, else it stays collapsed.
 */
object AdLoader {

    /**
     * Would receive a newly loaded ad; nothing here calls it.
     */
    interface AdLoadListener {
        fun onAdLoaded(ad: UnifiedNativeAd?)
    }

    /** Hides the banner container; the flags and extras choose nothing while no ad is requested. */
    fun loadBannerAd(activity: Activity, container: LinearLayout?, flag1: Boolean, flag2: Boolean,
                     flag3: Boolean, extras: Any?) {
        // GONE rather than INVISIBLE, so the container takes no space in the layout.
        container?.visibility = View.GONE
    }

    /**
     * Shows the cached ad in the row, or collapses the row; no new ad is requested, so the
     * listener is not called.
     */
    fun loadAd(context: Context, stableIdBase: Long, cached: UnifiedNativeAd?, holder: NativeAdViewHolder,
               listener: AdLoadListener) {
        // Whatever is cached, even null, replaces the holder's ad before bindAd redraws the row.
        holder.nativeAd = cached
        holder.bindAd()
    }
}
