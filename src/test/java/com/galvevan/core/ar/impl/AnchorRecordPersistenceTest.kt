/*
 * Saves AnchorRecord values through AnchorRecordPersistence and reads them back with a new
 * instance on the same context, so every check goes through the file rather than an instance's
 * memory. Records are kept one per id. A file that cannot be parsed loads as empty and is replaced
 * on the next save.
 */
package com.galvevan.core.ar.impl

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.ar.api.AnchorKind
import com.galvevan.core.ar.api.AnchorRecord
import com.galvevan.core.common.math.Pose
import com.galvevan.core.common.math.Quaternion
import com.galvevan.core.common.math.Vec3
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AnchorRecordPersistenceTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * Only the id and the x of the position vary, and everything else is fixed, so records compare
     * equal by value.
     */
    private fun record(id: String, x: Float) = AnchorRecord(
        id = id, areaId = "fp_north", kind = AnchorKind.entries.first(), markerName = "A1",
        pose = Pose(Vec3(x, 1.5f, -2f), Quaternion(0f, 0.7071f, 0f, 0.7071f)),
        validRadiusM = 12f, createdAt = 1_700_000_000_000,
    )

    @Test
    fun recordsRoundTripThroughTheFileOnePerId() = runBlocking {
        AnchorRecordPersistence(context).apply {
            save(record("5", 1f))
            save(record("7", 2f))
            save(record("5", 3f))
        }
        // A fresh instance reads what the first one wrote; re-saving id 5 replaced it at the end.
        assertEquals(listOf(record("7", 2f), record("5", 3f)), AnchorRecordPersistence(context).loadAll())
    }

    @Test
    fun anUnreadableFileLoadsEmptyAndIsRewrittenOnSave() = runBlocking {
        // Writes broken JSON at the path the class reads, so the first load meets a parse failure.
        File(context.filesDir, "ar/anchor_records.json").apply { parentFile!!.mkdirs(); writeText("{not json") }
        val store = AnchorRecordPersistence(context)
        assertEquals(emptyList<AnchorRecord>(), store.loadAll())
        store.save(record("9", 0f))
        // The save replaced the broken content with a readable file holding only the new record.
        assertEquals(listOf(record("9", 0f)), AnchorRecordPersistence(context).loadAll())
    }
}
