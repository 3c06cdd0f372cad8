package com.galvevan.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import com.galvevan.testing.StubServer
import java.nio.file.Files
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The launch check, pointed by the "versionfeed.url" setting at the backend stand-in's feed, lays the update overlay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchVersionCheckTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun aNewerFeedVersionShowsTheForceUpdateOverlay() {
        compose.waitUntil(30_000) { compose.onAllNodesWithText("发现新版本 v1.2.0").fetchSemanticsNodes().isNotEmpty() }
    }

    companion object {
        private lateinit var backend: StubServer

        @JvmStatic @BeforeClass
        fun startBackend() {
            backend = StubServer("Backend", "tok", "stubs/data", Files.createTempDirectory("backend").toString())
            System.setProperty("versionfeed.url", "http://127.0.0.1:${backend.port}/ar-app/version.json")
        }

        @JvmStatic @AfterClass
        fun stopBackend() {
            System.clearProperty("versionfeed.url")
            backend.close()
        }
    }
}
