/*
 * Loads the release notes shipped in the app's assets and checks that they agree with the build.
 * The versions must be listed as 1.1.9 and then 1.1.8, and the latest must equal
 * BuildConfig.VERSION_NAME so that isUpToDate holds for it. Every entry must have a date and at
 * least one bullet.
 */
package com.galvevan.app.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.galvevan.app.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReleaseNotesAssetTest {
    @Test
    fun shippedNotesNameTheBuiltVersionAsLatest() {
        val notes = ReleaseNotesLoader.load(ApplicationProvider.getApplicationContext<Application>().assets)
        // The exact list is pinned, so a newly shipped version needs this test updated together
        // with the asset.
        assertEquals(listOf("1.1.9", "1.1.8"), notes.versions.map { it.version })
        assertEquals(BuildConfig.VERSION_NAME, notes.latest)
        assertTrue(notes.isUpToDate(BuildConfig.VERSION_NAME))
        assertTrue(notes.versions.all { it.date.isNotEmpty() && it.bullets.isNotEmpty() })
    }
}
