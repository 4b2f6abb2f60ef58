/*
 * Value type pairing an id and title with a drawableId, compared field by field.
 */
package vqp.cod.live.video.activity

data class obj_txt_icon constructor(
        val id: Int,
        val title: String,
        val drawableId: Int
)
