/*
 * Saves trench configs with TrenchStore and reads them back three ways: load by area key and
 * segment, find by segment alone, and locate, which also returns the area key. The first test
 * checks that an "asset:"-prefixed key and its bare form name the same area and that a padded
 * trench number comes back trimmed. The second checks that load derives offsets when none were
 * saved, while find returns the stored empty list unchanged.
 */
package com.galvevan.core.trench

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TrenchStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedConfigsRoundTripUnderTheCanonicalAreaKey() {
        val cfg = TrenchConfig(count = 3, spacing = 0.5, offsets = listOf(-0.5, 0.0, 0.5), trenchNo = " T-12 ")
        TrenchStore.save(context, "asset:fp_north.shp", "管A", cfg)

        assertEquals(cfg.copy(trenchNo = "T-12"), TrenchStore.load(context, "fp_north.shp", "管A"))
        assertEquals(cfg.copy(trenchNo = "T-12"), TrenchStore.find(context, "管A"))
        assertEquals("fp_north.shp" to cfg.copy(trenchNo = "T-12"), TrenchStore.locate(context, "管A"))
        // Unknown segments: default config from load, null from find/locate.
        assertEquals(TrenchConfig(), TrenchStore.load(context, "fp_north.shp", "管B"))
        assertNull(TrenchStore.find(context, "管B"))
        assertNull(TrenchStore.locate(context, "管B"))
    }

    @Test
    fun missingOffsetsAreFilledSymmetricallyOnLoad() {
        TrenchStore.save(context, "proj_east", "回填1", TrenchConfig(count = 4, spacing = 1.5, offsets = emptyList()))
        // The expected offsets are 1.5 times -1.5, -0.5, 0.5 and 1.5, which places four trenches
        // 1.5 apart and centred on zero.
        assertEquals(listOf(-2.25, -0.75, 0.75, 2.25), TrenchStore.load(context, "proj_east", "回填1").offsets)
        assertEquals(emptyList<Double>(), TrenchStore.find(context, "回填1")!!.offsets)
    }
}
