/*
 * Loads three video files through MediaStoreProvider into SearchVideoViewModel with LoadAllVideos,
 * then checks what search posts to searchResults. Results arrive asynchronously. The results
 * helper clears the LiveData value, starts a search, and then alternates idling the main looper
 * with short sleeps until a value appears. The assertions show how matching works: case is
 * ignored, and a multi-word query matches any name that contains one of its words. A search made
 * before the load posts nothing.
 */
package app.video.viewmodel

import android.app.Application
import android.os.Looper
import host.media.MediaStoreProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/** The video search: every video of the media provider, filtered by the whole query or any of its words. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class SearchVideoViewModelTest {

    @get:Rule
    val storage = TemporaryFolder()

    /**
     * Returns sorted file names, so the assertions don't depend on the order the view model
     * produces.
     */
    private fun results(viewModel: SearchVideoViewModel, query: String): List<String> {
        // Clearing first means the loop sees only this query's result, never the previous one.
        viewModel.searchResults.value = null
        viewModel.search(query)
        // At most 200 rounds, each with a 10 ms sleep, before the search counts as failed.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            // The return leaves results as soon as a value is posted.
            viewModel.searchResults.value?.let { list -> return list.map { File(it.path).name }.sorted() }
            Thread.sleep(10)
        }
        throw AssertionError("no results for $query")
    }

    @Test
    fun searchMatchesTheQueryOrAnyWordIgnoringCase() {
        ShadowEnvironment.setExternalStorageDirectory(storage.root.toPath())
        for (name in listOf("cat.mp4", "Dog Clip.mp4", "bird.mkv")) {
            // The content is 64 zero bytes; the assertions look only at file names.
            File(storage.root, "Movies/$name").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(64))
        }
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, "media")
        val viewModel = SearchVideoViewModel()

        // queries before the list is loaded are dropped
        viewModel.search("cat")
        assertEquals(null, viewModel.searchResults.value)

        // Loads the full video list; the main looper is idled next so the loaded list is delivered
        // before allVideos is checked.
        LoadAllVideos(viewModel, RuntimeEnvironment.getApplication()).load()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, viewModel.allVideos.size)
        // Neither word of "dog clip" occurs in the other names, so only Dog Clip.mp4 matches.
        assertEquals(listOf("Dog Clip.mp4"), results(viewModel, "dog clip"))
        // "Cat" matches cat.mp4 and "CLIP" matches Dog Clip.mp4, regardless of case.
        assertEquals(listOf("Dog Clip.mp4", "cat.mp4"), results(viewModel, "Cat CLIP"))
        // The double space yields no word that matches every name, and "fish" matches none, so
        // only cat.mp4 is found.
        assertEquals(listOf("cat.mp4"), results(viewModel, "cat  fish"))
        // A query that matches nothing posts an empty list, not null; a null result would make the
        // helper time out.
        assertEquals(emptyList<String>(), results(viewModel, "fish"))
    }
}
