/*
 * Runs RemoteStandardSearchRepository against the backend that StubServer starts over the seed
 * data in stubs/data. The server's URL and token reach the repository through an
 * InMemorySyncSettingsStore.
 */
package com.galvevan.core.data.standards

import com.galvevan.core.common.Outcome
import com.galvevan.core.data.sync.InMemorySyncSettingsStore
import com.galvevan.testing.StubServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's standards search against the stand-in backend (stubs/Backend.java) over stubs/data/standards.json. */
class RemoteStandardSearchRepositoryBackendTest {
    /**
     * Scratch state directory for the server, deleted in tearDown.
     */
    private val state = Files.createTempDirectory("backend").toFile()
    private val backend = StubServer("Backend", "tok", "stubs/data", state.path)
    private val repository = RemoteStandardSearchRepository(
        InMemorySyncSettingsStore().apply { save("http://127.0.0.1:${backend.port}", "tok") },
    )

    @After
    fun tearDown() {
        backend.close()
        state.deleteRecursively()
    }

    @Test
    fun searchPagesTheMatchesAndFiltersByCategoryAndTag() = runBlocking {
        // The query matches three entries in total. With offset 1 and limit 2 the page skips the
        // first match and returns the next two, while total still counts all three.
        val page = (repository.search("巡检", null, null, limit = 2, offset = 1) as Outcome.Ok).value
        assertEquals(3, page.total)
        assertEquals(listOf("CJJ-207-2013", "CJJ-51-2016"), page.items.map { it.id })
        // An empty query combined with a category filter and a tag filter narrows the result to a
        // single id.
        val gas = (repository.search("", "燃气", "巡检", limit = 50, offset = 0) as Outcome.Ok).value
        assertEquals(listOf("CJJ-51-2016"), gas.items.map { it.id })
    }
}
