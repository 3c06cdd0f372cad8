/*
 * Launches MainActivity with the home guide already marked seen and checks what the page guides
 * draw after a navigation. The cases are the full home guide replayed from settings, the first
 * steps auto-played on first visits to settings and the 3D preview, and the topology guide started
 * by hand. Steps are recognised by their counter text and by the body text of the matching
 * HomeGuideStep or GuidePage step.
 */
package com.galvevan.app.ui.guide

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.galvevan.app.GalveVanApplication
import com.galvevan.app.MainActivity
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the launcher, with the home guide seen: the guides' spotlights after a navigation. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class GuideFromLauncherTest {
    /**
     * Read through a getter, so each access goes to the current application's container.
     */
    private val controller get() = ApplicationProvider.getApplicationContext<GalveVanApplication>().container.guideController
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Marking the home guide seen before the compose rule launches the activity keeps it from
     * auto-playing over the home screen.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() = controller.markHomeGuideSeen()
    }).around(compose)

    @Before
    fun startsOnHome() = compose.waitUntil(30_000) { shows("黄陵县现场管线 · 3 段") }

    /**
     * Counting nodes instead of asserting lets waitUntil poll without throwing while the text is
     * still absent.
     */
    private fun shows(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun playInSettingsReturnsHomeAndPlaysAllSixSteps() {
        // Auto play is off so that only the explicitly played home guide appears, not the settings
        // page's own guide.
        controller.setAutoEnabled(false)
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNodeWithText("播放导引").performClick()
        for ((i, step) in HomeGuideStep.entries.withIndex()) {
            compose.waitUntil(5_000) { shows("第 ${i + 1}/6 步") && shows(step.body) }
            // Index 5 is the sixth and last step, which shows the finish button instead of next.
            // This matches the six in the counter text only while HomeGuideStep has six entries.
            compose.onNodeWithText(if (i == 5) "完成" else "下一步").performClick()
        }
    }

    @Test
    fun aFirstVisitToSettingsDrawsItsFirstStep() {
        // Auto play is left on, so entering settings for the first time starts its guide.
        compose.onNodeWithContentDescription("设置").performClick()
        compose.waitUntil(5_000) { shows(GuidePage.Settings.steps.first().body) }
    }

    @Test
    fun aFirstVisitToThePreviewDrawsItsLayersStep() {
        compose.onNodeWithText("3D 预览", useUnmergedTree = true).performClick()
        compose.waitUntil(5_000) { shows("第 1/1 步") && shows(GuidePage.Preview.steps.single().body) }
    }

    @Test
    fun theTopologyGuideShowsItsMapStepSecond() {
        // Auto play is off so the guide starts only from its button, after the topology counts
        // have loaded.
        controller.setAutoEnabled(false)
        compose.onNodeWithText("拓扑总览", useUnmergedTree = true).performClick()
        compose.waitUntil(5_000) { shows("节点 4 · 段 3 · 线路 1 · 枢纽 1") }
        compose.onNodeWithText("使用导引").performClick()
        compose.waitUntil(5_000) { shows("第 1/4 步") }
        compose.onNodeWithText("下一步").performClick()
        compose.waitUntil(5_000) { shows("第 2/4 步") && shows(GuidePage.Topology.steps[1].body) }
    }
}
