package com.admob.ads

import android.app.Application
import android.os.Looper
import com.cmd.runner.CommandCallback
import com.cmd.runner.CommandTask
import com.cmd.runner.TaskRunner
import java.io.File
import java.time.Duration
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class CmdServiceTest {

    @get:Rule
    val dir = TemporaryFolder()
    private val percents = ArrayList<Int>()
    private val events = ArrayList<String>()
    private val subscriber = object {
        @Subscribe
        fun onMessageEvent(s: String) {
            events += s
        }
    }

    @After
    fun tearDown() {
        CmdService.listener = null
        EventBus.getDefault().unregister(subscriber)
    }

    /** Starts a job the way VideoEditorActivity.startExtraction does and runs the main looper until it ends. */
    private fun runJob(input: File, output: File, options: List<String>, seconds: Int): CmdService {
        val service = Robolectric.buildService(CmdService::class.java).create().get()
        CmdService.listener = object : CmdService.ProgressListener {
            override fun onProgress(percent: Int) {
                percents += percent
            }
        }
        EventBus.getDefault().register(subscriber)
        service.duration = seconds
        service.isProcessing = true
        service.currentPath = input.path
        val commandLine = arrayListOf("-i", input.path, "-y")
        commandLine += options
        commandLine += output.path
        Thread(TaskRunner(CommandTask(commandLine, output.path, service.ffCmd), CommandCallback(service, output.path)).runnable).start()
        service.handler.sendMessageDelayed(service.handler.obtainMessage(9), 200L)
        service.onTaskStarted()
        val deadline = System.currentTimeMillis() + 60_000
        while (percents.lastOrNull() != 100 && events.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        return service
    }

    private fun ffmpeg(vararg args: String): String {
        val process = ProcessBuilder(listOf("ffmpeg", "-v", "error") + args).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        assertEquals(out, 0, process.waitFor())
        return out
    }

    private fun seconds(file: File): Double {
        val process = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", file.path).start()
        return process.inputStream.bufferedReader().readText().trim().toDouble()
    }

    /** Audio out of a video, MP3, from 00:00:01 for 00:00:04: the cut is made and reads 100 percent until reset. */
    @Test
    fun cutsTheAudioOfAVideoAndReportsCompletion() {
        val video = File(dir.root, "clip.mp4")
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=8:size=160x120:rate=10", "-f", "lavfi", "-i", "sine=duration=8",
            "-shortest", "-c:v", "mpeg4", "-c:a", "aac", video.path)
        val output = File(dir.root, "clip.MP3")
        val service = runJob(video, output, "-vn -f MP3 -ss 00:00:01 -t 00:00:04".split(" "), 4)
        assertEquals(100, percents.last())
        assertEquals(percents, percents.sorted())
        assertTrue(service.isProcessing)
        assertEquals(100, service.openPercentage)
        assertEquals(4.0, seconds(output), 0.2)
        service.reset()
        assertFalse(service.isProcessing)
        assertTrue(output.exists())
    }

    /** A file ffmpeg cannot read: no output, the job is reset and the screen is told it ended. */
    @Test
    fun failedJobIsResetAndEnds() {
        val broken = File(dir.root, "broken.mp4").apply { writeText("not a video") }
        val output = File(dir.root, "broken.mp4.WAV")
        val service = runJob(broken, output, "-vn -f WAV -ss 00:00:00 -t 00:00:05".split(" "), 5)
        assertEquals(listOf("ffmpeg_excte"), events)
        assertFalse(service.isProcessing)
        assertFalse(output.exists())
        assertTrue(percents.none { it == 100 })
    }
}
