/*
 * Declares the screen callbacks as default no-op methods, so an implementer overrides only the
 * events it handles, and a caller can invoke any of them on any listener.
 */
package app.audio.common

/**
 * Callbacks of the music screens, all optional. BaseActivity calls the music-service ones for the
 * listeners added with addMusicServiceEventListener, and onMetaChanged for the registered list
 * fragments when the playing song changes.
 */
interface ListCallbacks {
    fun onServiceConnected() {}
    fun onPlayingMetaChanged() {}
    fun onPlayStateChanged() {}
    fun onRepeatModeChanged() {}
    fun onShuffleModeChanged() {}
    fun onQueueChanged() {}
    fun onMetaChanged() {}
    fun clearViews() {}
}
