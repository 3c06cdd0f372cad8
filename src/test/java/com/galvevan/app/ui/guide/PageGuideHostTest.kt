/*
 * Hosts PageGuideHost for the settings page inside a RevealCanvas with an in-memory
 * GuideController. It checks that the guide starts on its own when the host enters composition and
 * that finishing it marks the page seen. It also checks that removing and re-adding the host does
 * not start the guide again.
 */
package com.galvevan.app.ui.guide

import android.app.Application
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.svenjacobs.reveal.RevealCanvas
import com.svenjacobs.reveal.rememberRevealCanvasState
import com.galvevan.testing.withHostActivity
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A page guide in its host: it plays by itself on entering the page, and not again once finished. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PageGuideHostTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withHostActivity(compose)

    @Test
    fun aPageGuidePlaysByItselfOnEntryUntilItIsFinished() {
        val controller = GuideController(InMemoryGuidePreferences())
        val step = GuidePage.Settings.steps.single()
        // This is Compose state, so flipping it drops and re-adds the host, as leaving and
        // returning to the page would.
        var onPage by mutableStateOf(true)
        compose.setContent {
            val canvas = rememberRevealCanvasState()
            RevealCanvas(canvas) {
                if (onPage) {
                    // guide.target ties the text to the step's key, giving the spotlight something
                    // to point at.
                    PageGuideHost(GuidePage.Settings, controller, canvas) { guide -> Text("设置", guide.target(step.key)) }
                }
            }
        }
        compose.waitUntil(5_000) { compose.onAllNodesWithText(step.body).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("完成").performClick()
        compose.waitForIdle()
        // The done click must persist the seen flag, which is what suppresses the next auto play.
        assertTrue(controller.isPageSeen(GuidePage.Settings.id))

        onPage = false
        compose.waitForIdle()
        onPage = true
        compose.waitForIdle()
        compose.onNodeWithText("设置").assertExists()
        // Advancing the main clock gives any delayed start time to fire before the test asserts
        // that the step body stayed away.
        compose.mainClock.advanceTimeBy(5_000)
        compose.waitForIdle()
        compose.onNodeWithText(step.body).assertDoesNotExist()
    }
}
