/*
 * A function object: invoking it passes the collected paths and the chosen action id to
 * MediaUtils.handleItemAction on the adapter's activity, with 0 as the third argument.
 */
package app.video.folders

import app.util.MediaUtils

/**
 * Runs the action-mode item actionId of the folder list on the videos collected from the selected
 * folders (paths). Posted to the main thread once they are collected.
 */
class AddMediaAction(
    private val adapter: VideoFolderAdapter,
    private val paths: ArrayList<String>,
    private val actionId: Int
) : () -> Unit {
    override fun invoke() {
        MediaUtils.handleItemAction(adapter.activity, actionId, 0, paths)
    }
}
