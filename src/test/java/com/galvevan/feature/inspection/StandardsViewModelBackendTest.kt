/*
 * Drives StandardsViewModel against a local StubServer through a repository whose settings point
 * at that server with the token "tok". The view model runs on its own Default-dispatcher scope
 * with a 10 ms debounce and pages of two. await blocks until a state matches and fails after 20 s.
 * The test types a query, loads the next page, then narrows the results by category.
 */
package com.galvevan.feature.inspection

import com.galvevan.core.data.standards.RemoteStandardSearchRepository
import com.galvevan.core.data.sync.InMemorySyncSettingsStore
import com.galvevan.testing.StubServer
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** Standards search paging and filters against the stand-in backend over stubs/data/standards.json. */
class StandardsViewModelBackendTest {
    private val state = Files.createTempDirectory("backend").toFile()
    private val backend = StubServer("Backend", "tok", "stubs/data", state.path)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val repository = RemoteStandardSearchRepository(
        InMemorySyncSettingsStore().apply { save("http://127.0.0.1:${backend.port}", "tok") },
    )

    @After
    fun tearDown() {
        scope.cancel()
        backend.close()
        state.deleteRecursively()
    }

    private fun StandardsViewModel.await(done: (StandardsViewModel.UiState) -> Boolean) =
        runBlocking { withTimeout(20_000) { state.first(done) } }

    @Test
    fun typedQueryIsPagedAndFilteredByCategory() {
        val vm = StandardsViewModel(repository, debounceMillis = 10, pageSize = 2, scope = scope)
        vm.onQueryChange("巡检")
        // Three standards match in total, but the first page holds only pageSize 2 of them.
        val first = vm.await { it.query == "巡检" && !it.loading && it.totalCount == 3 }
        assertEquals(2, first.items.size)
        vm.loadMore()
        // loadMore appends the third item. hasMore then turns false because all 3 of 3 are loaded.
        val all = vm.await { !it.loadingMore && it.items.size == 3 }
        assertEquals(false, all.hasMore)
        assertEquals(listOf("CJJ-207-2013", "CJJ-51-2016"), all.items.drop(1).map { it.id })

        vm.onCategorySelect("燃气")
        // Selecting a category replaces the items with the single match in that category.
        val gas = vm.await { !it.loading && it.selectedCategory == "燃气" }
        assertEquals(listOf("CJJ-51-2016"), gas.items.map { it.id })
    }
}
