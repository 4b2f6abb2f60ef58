/*
 * Stand-in for the app's ffmpeg runner (its native library is not served): one ffmpeg job, the
 * arguments as VideoEditorActivity builds them ("-i", input, options..., output) and the
 * FFmpegCommand that runs them.
 */
package com.cmd.runner

class CommandTask(
    val commandLine: ArrayList<String>,
    val outputPath: String,
    private val ffCmd: FFmpegCommand
) {
    /** Runs the job on the calling thread and returns ffmpeg's exit code. */
    fun execute(): Int = ffCmd.execute(commandLine)
}
