package com.galvevan.core.ui.components

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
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
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The number wheel in a caller that applies each settled delta to the value it shows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BlueprintWheelTest {
    /** The compose rule's host activity, which the app's manifest does not declare. */
    @get:Rule(order = 0)
    val hostActivity = object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Application>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }

    @get:Rule(order = 1)
    val compose = createComposeRule()

    @Test
    fun eachDragSettlesOnTheValueTheLastOneLeft() {
        var depthMm = 0L
        compose.setContent {
            var shown by remember { mutableLongStateOf(100L) }
            val value = shown
            BlueprintNumberWheel(value, onSettle = { shown = value + it; depthMm = shown }, Modifier.testTag("wheel"))
        }
        repeat(2) {
            compose.onNodeWithTag("wheel").performTouchInput { swipeUp(centerY, centerY - 39.dp.toPx()) }
            compose.waitForIdle()
        }
        assertEquals(120L, depthMm)
    }
}
