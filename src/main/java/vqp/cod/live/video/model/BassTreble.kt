package vqp.cod.live.video.model

/**
 * The video equalizer's knob values, saved as JSON under "basKey".
 */
class BassTreble(var bassProgress: Int, var trebleProgress: Int, var clarityProgress: Int)
