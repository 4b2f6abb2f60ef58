package vqp.cod.live.video.model

/**
 * Subtitle text size and colour, saved as JSON under "substyle".
 */
class obj_subtitle(var txt_size: Int, var txt_color: Int)
