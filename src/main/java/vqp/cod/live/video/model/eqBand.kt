package vqp.cod.live.video.model

/**
 * One equalizer band: its index and level (0-100, 50 is flat).
 */
class eqBand(var index: Int, var progress: Int)
