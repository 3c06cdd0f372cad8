/*
 * Swipes BlueprintNumberWheel upward twice and checks the value the caller ends with. The host
 * keeps the shown value in Compose state, and its onSettle adds each delta to the value captured
 * at the latest composition. The result is therefore right only if each settle reaches the
 * callback built after the previous one.
 */
package com.galvevan.core.ui.components

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import androidx.compose.ui.unit.dp
import com.galvevan.testing.withHostActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The number wheel in a caller that applies each settled delta to the value it shows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlueprintWheelTest {
    val compose = createComposeRule()

    @get:Rule
    val rules: RuleChain = withHostActivity(compose)

    @Test
    fun eachDragSettlesOnTheValueTheLastOneLeft() {
        var depthMm = 0L
        compose.setContent {
            var shown by remember { mutableLongStateOf(100L) }
            // Copying the state into a val makes each composition's lambda close over that
            // composition's value. If the wheel kept the first lambda, the second delta would be
            // added to 100 again and the test would end at 110.
            val value = shown
            BlueprintNumberWheel(value, onSettle = { shown = value + it; depthMm = shown }, Modifier.testTag("wheel"))
        }
        repeat(2) {
            compose.onNodeWithTag("wheel").performTouchInput { swipeUp(centerY, centerY - 39.dp.toPx()) }
            compose.waitForIdle()
        }
        // Two identical swipes that start from 100 and end on 120 mean each one settled as a delta
        // of 10.
        assertEquals(120L, depthMm)
    }
}
