/*
 * Checks GuideController over SharedPreferencesGuidePreferences. A page auto-plays until it is
 * marked seen. Seen flags and the auto-play switch survive building a new controller on the same
 * preferences, and reset clears them, including an older home flag. The file also checks that no
 * guide key is declared twice.
 */
package com.galvevan.app.ui.guide

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The page guides' rules over the app's stored preferences: auto-play once per page, flags that outlive the controller, unique keys. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GuideRulesTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun eachPageAutoPlaysUntilSeenAndTheFlagsArePersisted() {
        val controller = GuideController(SharedPreferencesGuidePreferences(context))
        assertTrue(controller.shouldAutoPlay(GuidePage.Modeling.id))
        controller.markPageSeen(GuidePage.Modeling.id)
        assertFalse(controller.shouldAutoPlay(GuidePage.Modeling.id))
        // Seen flags are per page, so marking Modeling leaves Drill still due.
        assertTrue(controller.shouldAutoPlay(GuidePage.Drill.id))
        controller.setAutoEnabled(false)

        val reopened = GuideController(SharedPreferencesGuidePreferences(context))
        assertTrue(reopened.isPageSeen(GuidePage.Modeling.id))
        assertFalse(reopened.autoEnabled.value)
        // Drill was never seen, yet it does not auto-play because the stored switch is off.
        assertFalse(reopened.shouldAutoPlay(GuidePage.Drill.id))
        reopened.setAutoEnabled(true)
        reopened.reset()
        // A third controller shows that reset cleared the stored flags, not just the in-memory
        // ones.
        assertTrue(GuideController(SharedPreferencesGuidePreferences(context)).shouldAutoPlay(GuidePage.Modeling.id))
    }

    @Test
    fun theLegacyHomeFlagCountsAsSeenUntilAReset() {
        // commit() writes synchronously, so the flag is stored before the controller reads it.
        context.getSharedPreferences("guide_prefs", Context.MODE_PRIVATE).edit().putBoolean("home_seen", true).commit()
        val controller = GuideController(SharedPreferencesGuidePreferences(context))
        assertFalse(controller.shouldAutoPlayHome())
        controller.markPageSeen(GuidePage.Data.id)
        // Marking another page seen leaves the old home flag in force.
        assertTrue(controller.isHomeGuideSeen())
        controller.reset()
        assertTrue(controller.shouldAutoPlayHome())
    }

    @Test
    fun noGuideKeyIsDeclaredTwice() {
        assertEquals(emptyList<String>(), duplicateGuideKeys())
        // stepFor finds a step by its key within a page.
        assertEquals(GuidePage.Settings.steps.single(), GuidePage.stepFor(GuidePage.Settings, "set_guide"))
    }
}
