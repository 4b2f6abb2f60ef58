/*
 * Stand-in for the app's ffmpeg runner (its native library is not served): runs a CommandTask
 * and hands its exit code to the CommandCallback. VideoEditorActivity starts `runnable` on a
 * thread of its own.
 */
package com.cmd.runner

class TaskRunner(private val task: CommandTask, private val callback: CommandCallback) {

    val runnable = Runnable {
        val code = try {
            task.execute()
        } catch (e: Exception) {
            // ffmpeg could not be started
            e.printStackTrace()
            1
        }
        callback.onComplete(code)
    }
}
