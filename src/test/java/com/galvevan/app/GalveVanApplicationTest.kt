package com.galvevan.app

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.galvevan.app.startup.FirstRunSeeder
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the main thread while the main looper (where the container's startup runs) is idled. */
internal fun <T> awaitWithMainIdling(block: suspend () -> T): T {
    val result = CoroutineScope(Dispatchers.IO).async { block() }
    val deadline = System.currentTimeMillis() + 60_000
    while (!result.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return runBlocking { result.await() }
}

/** The manifest's Application builds the container, whose startup seeds the shipped exchange and then opens the gate. */
@RunWith(RobolectricTestRunner::class)
class GalveVanApplicationTest {
    @Test
    fun startupSeedsTheShippedExchangeBeforeTheGatedRepositoriesAnswer() {
        val app = ApplicationProvider.getApplicationContext<Context>() as GalveVanApplication
        val container = app.container
        val seeded = awaitWithMainIdling {
            val area = container.areaRepository.list().single()
            listOf(area.name, container.pipelineRepository.segmentsOf(area.id).size,
                container.ledgerRepository.list().size, container.ledgerInspectionRepository.all().size)
        }
        assertEquals(listOf("虎尾片区", 3, 4, 2), seeded)
        assertTrue(File(app.filesDir, FirstRunSeeder.MARKER_NAME).isFile)
    }
}
