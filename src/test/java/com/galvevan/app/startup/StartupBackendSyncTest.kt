/*
 * Checks the container's startup sync in its two settings cases, awaiting each call with
 * awaitWithMainIdling. Without saved sync settings it reports SKIPPED with reason not-configured.
 * After the URL and token of a local backend server serving stubs/data are saved, the first call
 * imports master data and a second call made right after reports throttled.
 */
package com.galvevan.app.startup

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galvevan.app.GalveVanApplication
import com.galvevan.app.awaitWithMainIdling
import com.galvevan.testing.StubServer
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The container's startup sync: silent without settings, and a full import from the stand-in backend once configured. */
@RunWith(RobolectricTestRunner::class)
class StartupBackendSyncTest {
    private val container = (ApplicationProvider.getApplicationContext<Context>() as GalveVanApplication).container

    @Test
    fun withoutSettingsTheSyncIsSkipped() {
        val report = awaitWithMainIdling { container.startupBackendSync.syncIfNeeded() }
        assertEquals(StartupBackendSync.Status.SKIPPED, report.status)
        assertEquals("not-configured", report.reason)
    }

    @Test
    fun configuredItImportsTheBackendMasterDataOnceAndThenThrottles() {
        // Holds the server's state for this run and is deleted after the server closes.
        val state = Files.createTempDirectory("backend").toFile()
        StubServer("Backend", "tok", "stubs/data", state.path).use { backend ->
            container.syncSettingsStore.save("http://127.0.0.1:${backend.port}", "tok")
            val report = awaitWithMainIdling { container.startupBackendSync.syncIfNeeded() }
            assertEquals(StartupBackendSync.Status.OK, report.status)
            assertTrue(report.imported)
            // The two ledgers and the two named areas come from the data the server serves.
            assertEquals(2, report.ledgerCount)
            val areas = awaitWithMainIdling { container.areaRepository.list().map { it.name }.toSet() }
            assertTrue(areas.containsAll(setOf("北关片区", "南关片区")))
            // Called immediately after a successful import, so the sync declines to run again.
            val again = awaitWithMainIdling { container.startupBackendSync.syncIfNeeded() }
            assertEquals("throttled", again.reason)
        }
        state.deleteRecursively()
    }
}
