/*
 * Value record of a video path, a Long duration and an Int position.
 */
package vqp.cod.live.video.model

data class ObjLastPlayed(
        val path: String, val duration: Long,val position:Int
)
