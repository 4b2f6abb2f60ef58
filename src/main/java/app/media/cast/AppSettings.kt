package app.media.cast

import app.media.player.music.service.PlayerState

/**
 * The music service that Cast sessions are bound to, while it runs.
 */
object AppSettings {
    @JvmField
    var playerState: PlayerState? = null
}
