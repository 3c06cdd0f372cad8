/*
 * Drives the launched activity under Robolectric by tapping on-screen labels and checking the
 * screen text after each step. The rule chain switches automatic guides off before the activity
 * rule starts, and the @Before waits until the seeded home screen appears. Each test then walks
 * routes through open, which taps a control, asserts the new content, goes back and asserts where
 * it returned to. Where a screen keeps animating, a test turns off automatic clock advance, steps
 * the main clock by hand, and then restores it.
 */
package com.galvevan.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.galvevan.testing.back
import com.galvevan.testing.screenText
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** From the launcher: each route opens from the control that leads to it, shows its content, and back returns. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class MainActivityRoutesTest {
    /**
     * Not a rule on its own: it runs only as the inner rule of rules, so the guide setting is
     * written before the activity launches.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    /** Guides off, as the settings switch leaves them, so no spotlight covers the controls. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            ApplicationProvider.getApplicationContext<GalveVanApplication>().container.guideController.setAutoEnabled(false)
        }
    }).around(compose)

    @Before
    fun startsOnHomeWithTheSeededData() {
        // Waits up to 30 s for the seeded line count, because the data loads asynchronously and a
        // tap made earlier could find no controls.
        compose.waitUntil(30_000) { "黄陵县现场管线 · 3 段" in compose.screenText() }
    }

    /** Taps [control], checks the route shows [content], then goes back to where it was. */
    private fun open(control: String, content: String, returnsTo: String) {
        // The unmerged tree lets the text match inside a clickable parent that merges its
        // children's semantics.
        compose.onNodeWithText(control, useUnmergedTree = true).performClick()
        compose.waitForIdle()
        // The current screen text is the failure message, so a failed check prints what was
        // actually shown.
        assertTrue(compose.screenText(), content in compose.screenText())
        compose.back()
        assertTrue(compose.screenText(), returnsTo in compose.screenText())
    }

    @Test
    fun homeToolsOpenStandardsDataSelfCheckRtkConfigAndReleaseNotes() {
        open("标准检索", "共 0 条，已加载 0 条", "3 段")
        open("更新说明", "CHANGELOG / 更新说明", "3 段")
        for ((tool, content) in listOf("数据与同步" to "本机数据", "设备自检" to "自检 / 答疑", "RTK 连接配置" to "设备通道")) {
            // These three tools sit behind 更多工具, so it is opened again before each one, since
            // open's back leaves the home screen showing.
            compose.onNodeWithText("更多工具").performClick()
            open(tool, content, "3 段")
        }
    }

    @Test
    fun homeOpensTopologyPreviewInspectionSettingsAndThroughTheHubAr() {
        open("拓扑总览", "拓扑视图", "3 段")
        open("3D 预览", "图层", "3 段")
        open("巡检记录", "添加缺陷", "3 段")
        open("设置", "自动播放导引", "3 段")
        // The first 开始巡视 opens a hub with its own 开始巡视. Open taps that one and returns to the hub,
        // whose description line is checked, so a second back is needed to reach home.
        compose.onNodeWithText("开始巡视").performClick()
        compose.waitForIdle()
        open("开始巡视", "ARCore 可用性", "进入 AR 巡检，记录轨迹并标记缺陷。")
        compose.back()
        assertTrue("3 段" in compose.screenText())
    }

    @Test
    fun searchOpensDrillPipelineItsTopologyAndModelingForTheSelectedSegment() {
        compose.onNodeWithText("搜索预览 · 管段 / 节点 / 线路").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("箱变")
        compose.onNodeWithText("列表").performClick()
        compose.onNodeWithText("虎尾2号分支箱 → 虎尾村箱变").performClick()
        compose.waitForIdle()
        open("钻取", "演练模式（不写实测）", "CBL-172-03")
        // The modeling screen keeps an indicator running, so the clock is stepped by hand there.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("现场纠偏", useUnmergedTree = true).performClick()
        // With auto advance off, two seconds of frames are stepped by hand so the navigation
        // completes without waiting for the looping indicator to go idle.
        compose.mainClock.advanceTimeBy(2_000)
        assertTrue(compose.screenText(), "选择要纠偏的管段" in compose.screenText())
        compose.back()
        compose.mainClock.advanceTimeBy(2_000)
        // Restored so the following waitForIdle calls and open behave as in the rest of the test.
        compose.mainClock.autoAdvance = true
        assertTrue(compose.screenText(), "CBL-172-03" in compose.screenText())
        compose.onNodeWithText("历史").performClick()
        compose.waitForIdle()
        // Back from the topology screen lands on the screen whose text contains the literal 2D|3D.
        open("拓扑", "拓扑视图", "2D|3D")
        // A catalogue card opens modeling on its segment.
        compose.mainClock.autoAdvance = false
        compose.onNodeWithText("CBL-172-03").performClick()
        // Makes up to 100 rounds, each sleeping 100 ms and stepping the paused clock 100 ms, which
        // gives about 10 s before the assertion reports a missing title.
        repeat(100) { if ("CBL-172-03 · " !in compose.screenText()) Thread.sleep(100).also { compose.mainClock.advanceTimeBy(100) } }
        assertTrue(compose.screenText(), "CBL-172-03 · " in compose.screenText())
    }
}
