/*
 * Holds the band list; a null argument becomes an empty list.
 */
package vqp.cod.live.video.model

/**
 * The video equalizer's band levels, saved as JSON under "eqKey".
 */
class EffectsHolder(eqVals: ArrayList<eqBand>?) {
    var eqVals: ArrayList<eqBand> = eqVals ?: ArrayList()
}
