/*
 * Tests PipelineViewModel's first load and its demo import against an in-memory Room database. It
 * also defines awaitMain, which the preview tests import to wait for state produced on the main
 * looper. The view model takes a suspend demo source. The default source reads the bundled
 * exchange JSON asset, while the tests pass a throwing source or an empty object to reach the
 * failure messages. Each test waits for the initial load before calling onImport, then waits again
 * for the import result.
 */
package com.galvevan.feature.pipeline

import android.app.Application
import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.domain.usecase.ImportPipelineExchangeUseCase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Waits on the main looper (view model scope) while Room works on its own threads. */
internal fun <T> awaitMain(timeoutMs: Long = 10_000, read: () -> T, done: (T) -> Boolean): T {
    // The deadline is an absolute wall-clock time.
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Idling each round lets coroutines waiting on the main looper resume.
        shadowOf(Looper.getMainLooper()).idle()
        val v = read()
        // The predicate is checked before the deadline, so a value that matches late still wins.
        // On timeout the last value is returned instead of throwing, and the caller's asserts
        // report the failure.
        if (done(v) || System.currentTimeMillis() > end) return v
        // Gives Room's own threads time to finish between rounds.
        Thread.sleep(10)
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PipelineViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = Room.inMemoryDatabaseBuilder(app, PipelineDatabase::class.java).build()

    @After fun close() = db.close()

    /**
     * The default source opens and reads the asset each time it is called.
     */
    private fun viewModel(demo: suspend () -> String = { app.assets.open("demo-pipeline-exchange-v1.json").use { it.bufferedReader().readText() } }) =
        PipelineViewModel(
            RoomAreaRepository(db), RoomPipelineRepository(db),
            ImportPipelineExchangeUseCase(RoomAreaRepository(db), RoomPipelineRepository(db)), demo,
        )

    @Test
    fun emptyStoreThenDemoImportListsTheArea() {
        val vm = viewModel()
        // On the empty store, the first finished load has no area.
        val empty = awaitMain(read = { vm.state.value }) { !it.loading }
        assertNull(empty.areaName)

        vm.onImport()
        // Waiting for both conditions keeps intermediate states out.
        val s = awaitMain(read = { vm.state.value }) { it.areaName != null && !it.loading }
        assertEquals("A 区综合管廊", s.areaName)
        assertEquals(3, s.segments.size)
        assertEquals(4, s.nodes.size)
        // The counts come from the bundled asset's contents.
        assertEquals("导入完成：4 个管点、3 段管线", s.lastMessage)
    }

    @Test
    fun unreadableOrBadDemoLeavesTheStoreEmptyWithAMessage() {
        // error("gone") throws IllegalStateException("gone"), and that message ends up after the
        // read-failure prefix.
        val broken = viewModel { error("gone") }
        awaitMain(read = { broken.state.value }) { !it.loading }
        broken.onImport()
        val a = awaitMain(read = { broken.state.value }) { it.lastMessage != null && !it.loading }
        assertEquals("读取内置演示数据失败：gone", a.lastMessage)

        // "{}" is read fine but is not a usable exchange document, so the import fails and no area
        // is stored.
        val bad = viewModel { "{}" }
        awaitMain(read = { bad.state.value }) { !it.loading }
        bad.onImport()
        val b = awaitMain(read = { bad.state.value }) { it.lastMessage != null && !it.loading }
        assertNull(b.areaName)
        assertEquals(true, b.lastMessage!!.startsWith("导入失败："))
    }
}
