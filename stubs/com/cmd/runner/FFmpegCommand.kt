/*
 * Stand-in for the ffmpeg library that the app's job service (com.admob.ads.CmdService) drives,
 * a native library that no registry serves. It runs Debian's `ffmpeg` binary with the app's own
 * arguments and follows the output time that ffmpeg reports on stderr ("time=00:00:04.02"), from
 * which the service works out its progress.
 */
package com.cmd.runner

import java.io.File

class FFmpegCommand(private val binary: String = "ffmpeg") {

    /** Output time written so far by the running job, in ms. */
    @Volatile
    var timeMs = 0L
        private set

    @Volatile
    private var process: Process? = null

    @Volatile
    private var cancelled: Process? = null

    /** Runs ffmpeg with these arguments and returns its exit code, or CANCELLED after cancel(). */
    fun execute(arguments: List<String>): Int {
        timeMs = 0
        val started = ProcessBuilder(listOf(binary) + arguments)
            .redirectErrorStream(true)
            .redirectInput(File("/dev/null"))
            .start()
        process = started
        // ffmpeg ends its statistics lines with \r, the others with \n
        val line = StringBuilder()
        started.inputStream.bufferedReader().use { reader ->
            while (true) {
                val c = reader.read()
                if (c == -1 || c == '\r'.code || c == '\n'.code) {
                    parseTime(line)?.let { timeMs = it }
                    line.setLength(0)
                    if (c == -1) break
                } else line.append(c.toChar())
            }
        }
        val code = started.waitFor()
        if (process === started) process = null
        return if (cancelled === started) CANCELLED else code
    }

    /** Stops the running job, if any. */
    fun cancel() {
        val running = process ?: return
        cancelled = running
        running.destroy()
    }

    private fun parseTime(line: CharSequence): Long? {
        val match = TIME.find(line) ?: return null
        val (h, m, s, cs) = match.destructured
        return ((h.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 + cs.toLong() * 10
    }

    companion object {
        const val CANCELLED = -1
        private val TIME = Regex("time=(\\d+):(\\d{2}):(\\d{2})\\.(\\d{2})")
    }
}
