/*
 * Checks the version check end to end: VersionCheckController against a StubServer backend feed,
 * and segment-wise comparison in compareVersions. It also covers how resolveVersionStatus,
 * resolveForceUpdatePlan and resolveLatestVersion turn a feed or a failure into a status, an
 * update plan and a latest version. A served version newer than the installed one yields a plan
 * whose URLs are resolved against the feed's base.
 */
package com.galvevan.app.ui

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.data.version.DefaultVersionFeedRepository
import com.galvevan.core.data.version.VersionFeed
import com.galvevan.testing.StubServer
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The version check against the stand-in backend's feed, and the comparison and plan rules it rests on. */
class VersionCheckTest {
    @Test
    fun aNewerServedVersionBecomesAForceUpdatePlan() = runBlocking {
        // The backend gets its own temporary state directory, which is deleted once use has closed
        // the server.
        val state = Files.createTempDirectory("backend").toFile()
        StubServer("Backend", "tok", "stubs/data", state.path).use { backend ->
            val base = "http://127.0.0.1:${backend.port}/ar-app/"
            // The relative path resolves against the working directory the tests run in.
            val shipped = ReleaseNotesJson.parse(File("src/main/assets/release_notes.json").readText())
            val controller = VersionCheckController(DefaultVersionFeedRepository(), "1.1.9", { shipped }, this, "${base}version.json")
            controller.check()
            // check() runs in the runBlocking scope, so the test suspends until the status leaves
            // Checking.
            val status = controller.status.first { it != VersionStatus.Checking }

            val plan = resolveForceUpdatePlan(status)!!
            assertEquals("1.2.0", plan.version)
            assertEquals("${base}galvevan-1.2.0.apk", plan.downloadUrl)
            assertEquals("${base}notes/1.2.0.md", plan.releasePageUrl)
            // serverAuthoritative is true because the latest version came from the feed, not from
            // the shipped notes, which do not list 1.2.0.
            assertEquals(LatestVersion("1.2.0", serverAuthoritative = true), resolveLatestVersion(status, controller.notes.value))
            assertFalse(controller.notes.value.containsVersion("1.2.0"))
        }
        check(state.deleteRecursively())
    }

    @Test
    fun versionsCompareBySegmentAndOnlyANewerOneAsksForAnUpdate() {
        // Segments compare as numbers, so 10 beats 9 even though the string 1.1.10 sorts before
        // 1.1.9. A leading v is ignored and a missing segment counts as zero, so v1.2 equals
        // 1.2.0.
        assertTrue(compareVersions("1.1.10", "1.1.9") > 0)
        assertEquals(0, compareVersions("v1.2", "1.2.0"))
        // Only a strictly newer feed version is an update; an equal or older one leaves the app
        // UpToDate.
        assertTrue(resolveVersionStatus("1.1.9", Outcome.Ok(VersionFeed("1.1.9"))) is VersionStatus.UpToDate)
        assertTrue(resolveVersionStatus("1.2.0", Outcome.Ok(VersionFeed("1.1.9"))) is VersionStatus.UpToDate)
        val offline = resolveVersionStatus("1.1.9", Outcome.Failure(FailureReason("NetworkError", null)))
        assertEquals(VersionStatus.Offline("NetworkError"), offline)
        assertNull(resolveForceUpdatePlan(offline))
        val notes = ReleaseNotes("1.1.9", emptyList())
        // When offline, the latest version falls back to the release notes' version and is marked
        // not authoritative.
        assertEquals(LatestVersion("1.1.9", serverAuthoritative = false), resolveLatestVersion(offline, notes))
    }

    @Test
    fun aPlanWithoutPackageOffersTheReleasePageResolvedAgainstTheFeed() {
        // A blank apkUrl means no download. The notes path is resolved under the ar-app path
        // despite its leading slash, not at the host root.
        val relative = resolveForceUpdatePlan(VersionStatus.UpdateAvailable(VersionFeed("2.0", apkUrl = " ", notesUrl = "/notes/2.0.md")))!!
        assertNull(relative.downloadUrl)
        assertEquals("https://releases.example/ar-app/notes/2.0.md", relative.releasePageUrl)
        val bare = resolveForceUpdatePlan(VersionStatus.UpdateAvailable(VersionFeed("2.0")))!!
        // With no notes URL, the plan falls back to DEFAULT_RELEASE_PAGE_URL.
        assertEquals(DEFAULT_RELEASE_PAGE_URL, bare.releasePageUrl)
    }
}
