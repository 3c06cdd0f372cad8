/*
 * Seeds the app's files directory with legacy JSON store files, runs RoomJsonMigrator into an
 * in-memory Room database, and checks both the report and the rows it wrote. Each fixture is built
 * to surface one case in the report: a duplicate area id, a point whose task is absent, a segment
 * whose end node is absent, an unparseable file and a file that is never written. A second
 * migrateIfNeeded call on the same migrator then checks that the import happens only once.
 */
package com.galvevan.core.data.migration

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.db.PipelineDatabase
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomJsonMigratorTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * In-memory, so each test instance starts empty and nothing survives close().
     */
    private val db = Room.inMemoryDatabaseBuilder(context, PipelineDatabase::class.java).build()

    @After fun close() = db.close()

    /**
     * Writes under filesDir/store and creates the directory first; the report keys its file states
     * by this relative path, as in store/marker_descriptors.json.
     */
    private fun store(name: String, text: String) =
        File(context.filesDir, "store/$name").apply { parentFile!!.mkdirs() }.writeText(text)

    @Test
    fun importsTheLegacyStoreOnceAndDropsOrphans() = runBlocking {
        // Both areas use id a1, so the test expects one to be imported and the second to be
        // counted under dropped areas.
        store("areas.json", """[{"id":"a1","name":"North","createdAt":1,"updatedAt":1},{"id":"a1","name":"Dup","createdAt":1,"updatedAt":1}]""")
        store("pipeline_nodes.json", """[{"id":"n1","areaId":"a1","name":"W1","kind":"WELL","planXmm":1,"planYmm":2,"updatedAt":1}]""")
        store("pipeline_segments.json", """[{"id":"s1","areaId":"a1","name":"P1","medium":"GAS","startNodeId":"n1","endNodeId":"gone","planPolyline":[[1,2],[3,4]],"updatedAt":1}]""")
        store("inspection_tasks.json", """[{"id":"t1","areaId":"a1","name":"T","createdAt":1,"updatedAt":1}]""")
        // p2 refers to task nope, which no task in the store has, so it is the one dropped point
        // while p1 is imported.
        store("inspection_points.json", """[{"id":"p1","taskId":"t1","poseJson":"{}","inspectedAt":2},{"id":"p2","taskId":"nope","poseJson":"{}","inspectedAt":2}]""")
        store("defect_records.json", """[{"id":"d1","pointId":"p1","category":"LEAK","severity":"HIGH","createdAt":3}]""")
        store("alignment_records.json", """[{"id":"al1","areaId":"a1","markerName":"M1","supportMarkers":["M2"],"createdAt":4}]""")
        // Malformed text that the test expects to be reported as CORRUPT, while the other files
        // still import.
        store("marker_descriptors.json", "{not json")
        val migrator = RoomJsonMigrator(context, db)

        val report = migrator.migrateIfNeeded()

        assertEquals(RoomJsonMigrator.Status.IMPORTED, report.status)
        assertEquals(1, report.imported["inspection_points"])
        assertEquals(1, report.dropped["inspection_points"])
        assertEquals(1, report.dropped["areas"])
        assertEquals("CORRUPT", report.fileStates["store/marker_descriptors.json"])
        assertEquals("MISSING", report.fileStates["ar/anchor_records.json"])
        // The end node gone is never stored, and the test expects endNodeId to read back as null.
        assertEquals(null, db.pipelineDao().segmentById("s1")?.endNodeId)
        // supportMarkers is stored as JSON text, so the one-element list reads back as its array
        // string.
        assertEquals("[\"M2\"]", db.alignmentRecordDao().byArea("a1").single().supportMarkers)
        assertEquals(1, db.inspectionDao().defectCount())
        assertEquals(RoomJsonMigrator.Status.ALREADY_DONE, migrator.migrateIfNeeded().status)
    }
}
