/*
 * Checks the Room repositories over an in-memory PipelineDatabase. The cases are area lookup by
 * name, replacing an area's pipeline while keeping surveyed segments, and inspection tasks with
 * points and defects. They also cover junction links and sync revisions, the change log's pending
 * and synced states, outbox due times, and standards with tags. The builder helpers place every
 * row in area a1, so most tests create that area first.
 */
package com.galvevan.core.data

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.domain.contract.SyncOutboxItem
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.DefectCategory
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.GeometrySource
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask
import com.galvevan.core.domain.entity.JunctionType
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.NodeKind
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.entity.SegmentJunction
import com.galvevan.core.domain.entity.Severity
import com.galvevan.core.domain.entity.Standard
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomRepositoriesTest {
    /**
     * JUnit makes a new test instance per test, so each test gets an empty database, which is
     * closed afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(), PipelineDatabase::class.java,
    ).build()

    @After fun close() = db.close()

    private suspend fun area(id: String = "a1", name: String = "North") =
        RoomAreaRepository(db).upsert(Area(id, name, createdAt = 1, updatedAt = 1))

    /**
     * Every node lands in area a1 at the same coordinates; only the id, name and import time vary.
     */
    private fun node(id: String, name: String, importedAt: Long? = 5) =
        PipelineNode(id, "a1", name, NodeKind.WELL, 1000, 2000, importedAt = importedAt, updatedAt = 5)

    /**
     * Each segment joins n1 to n2 along a fixed two-point polyline. Source and revision can be set
     * so a segment stands as surveyed.
     */
    private fun segment(id: String, name: String, source: GeometrySource = GeometrySource.IMPORT, revision: Int = 0) =
        PipelineSegment(
            id, "a1", name, Medium.WATER, "n1", "n2", listOf(listOf(1000L, 2000L), listOf(3000L, 4000L)),
            geometrySource = source, revision = revision, updatedAt = 5,
        )

    @Test
    fun areaRoundTripAndCaseInsensitiveName() = runBlocking {
        area()
        val repo = RoomAreaRepository(db)
        // The lowercase query still finds North, so the name match ignores case.
        assertEquals("a1", repo.findByName("north")?.id)
        assertEquals(listOf("North"), repo.list().map { it.name })
    }

    @Test
    fun replaceForAreaKeepsSurveyedSegmentsAndTheirNodes() = runBlocking {
        area()
        val repo = RoomPipelineRepository(db)
        repo.insertNode(node("n1", "W1"))
        repo.insertNode(node("n2", "W2"))
        repo.insertSegment(segment("s1", "P1", GeometrySource.SURVEY, revision = 2))
        repo.insertSegment(segment("s2", "P2"))

        // s1 is stored as a surveyed revision-2 segment, so its incoming replacement does not take
        // effect. s2 was imported and is absent from the new list, so it is dropped. s3 is new.
        val kept = repo.replaceForArea(
            "a1",
            nodes = listOf(node("n3", "W3")),
            segments = listOf(segment("s1", "P1-new"), segment("s3", "P3").copy(startNodeId = null, endNodeId = "n3")),
        )

        // The return value counts the kept surveyed segments, here only s1.
        assertEquals(1, kept)
        assertEquals(setOf("s1", "s3"), repo.segmentsOf("a1").map { it.id }.toSet())
        // The stored name and polyline of s1 survive, not those of the replacement.
        assertEquals("P1", repo.segmentById("s1")?.name)
        assertEquals(listOf(listOf(1000L, 2000L), listOf(3000L, 4000L)), repo.segmentById("s1")?.planPolyline)
        // n1 and n2 stay alongside the kept s1 that references them, and n3 arrives with s3.
        assertEquals(setOf("n1", "n2", "n3"), repo.nodesOf("a1").map { it.id }.toSet())
    }

    @Test
    fun inspectionTaskPointDefectRoundTrip() = runBlocking {
        area()
        val repo = RoomInspectionRepository(db)
        repo.createTask(InspectionTask("t1", "a1", "巡检", createdAt = 1, updatedAt = 1))
        repo.addPoint(InspectionPoint("p1", "t1", poseJson = "{}", inspectedAt = 2))
        repo.addDefect(DefectRecord("d1", "p1", DefectCategory.LEAK, Severity.HIGH, createdAt = 3))
        // The task created in a1 is returned as that area's latest open task.
        assertEquals("t1", repo.latestOpenTask("a1")?.id)
        assertEquals(listOf("p1"), repo.pointsOf("t1").map { it.id })
        assertEquals(Severity.HIGH, repo.defectsOf("p1").single().severity)
    }

    @Test
    fun junctionKeepsItsLinksAndTakesTheSyncedRevision() = runBlocking {
        area()
        val junctions = RoomJunctionRepository(db)
        junctions.upsert(
            SegmentJunction("j1", "a1", hostSegmentId = "s1", chainageM = 12.5, type = JunctionType.TEE,
                branchSegmentId = "s2", createdAt = 1, updatedAt = 1),
        )
        // Marking the junction synced records revision 4 as its sync base, and its segment links
        // are left unchanged.
        RoomSyncRepository(db).markJunctionSynced("j1", 4)

        val stored = junctions.byId("j1")!!
        assertEquals(listOf("s1", "s2"), listOf(stored.hostSegmentId, stored.branchSegmentId))
        assertEquals(4, stored.syncBaseRevision)
        assertEquals(listOf("j1"), junctions.listOfArea("a1").map { it.id })
        junctions.delete("j1")
        assertNull(junctions.byId("j1"))
    }

    @Test
    fun newChangesArePendingUntilMarkedAndSegmentsTakeTheServerRevision() = runBlocking {
        area()
        // No nodes exist in this test, so the segment's node ids are cleared.
        RoomPipelineRepository(db).insertSegment(segment("s1", "P1").copy(startNodeId = null, endNodeId = null))
        val changeLog = RoomChangeLogRepository(db)
        changeLog.insert(GeometryChangeRecord("c1", "a1", "s1", GeometryOperation.SET_GEOMETRY, afterJson = "{}", appliedAt = 1))
        changeLog.insert(GeometryChangeRecord("c2", "a1", "s1", GeometryOperation.SET_ATTRIBUTES, afterJson = "{}", appliedAt = 2))
        val sync = RoomSyncRepository(db)
        // Both new change records start pending.
        assertEquals(2, sync.pendingChangeCount())

        sync.markChangesSynced(listOf("c1"), "UPLOADED")
        sync.markSegmentSynced("s1", 7)

        assertEquals(listOf("c2"), sync.pendingChanges().map { it.id })
        // Marking c1 synced removes it from pending but not from the change log, which lists c2,
        // applied later, first.
        assertEquals(listOf("c2", "c1"), changeLog.recent(10).map { it.id })
        // markSegmentSynced stores the server revision 7 as the segment's sync base.
        assertEquals(7, sync.allSegments().single().syncBaseRevision)
    }

    @Test
    fun outboxEntryIsDueOnlyOnceItsRetryTimeHasCome() = runBlocking {
        val sync = RoomSyncRepository(db)
        sync.upsertOutbox(SyncOutboxItem("o1", "POST /sync/inspections", "{}", "RETRYING", 1, nextAttemptAt = 1_000))
        sync.upsertOutbox(SyncOutboxItem("o2", "POST /sync/inspections", "{}", "SYNCED", 1, nextAttemptAt = 0))

        // o1 becomes due only when now reaches its nextAttemptAt of 1000, not at 999. The SYNCED
        // o2 is not due even with nextAttemptAt 0.
        assertEquals(emptyList<String>(), sync.dueOutbox(now = 999, limit = 5).map { it.id })
        assertEquals(listOf("o1"), sync.dueOutbox(now = 1_000, limit = 5).map { it.id })
        // Only the retrying entry counts as pending.
        assertEquals(1, sync.outboxPendingCount())
    }

    @Test
    fun standardsRoundTripWithTags() = runBlocking {
        val repo = RoomStandardRepository(db)
        repo.upsertAll(listOf(Standard("GB-2", "给水", "管道", "…", listOf("PE")), Standard("GB-1", "燃气", "阀门", "…")))
        // GB-1, inserted second, comes back first, so list() returns a sorted order rather than
        // insertion order.
        assertEquals(listOf("GB-1", "GB-2"), repo.list().map { it.id })
        assertEquals(listOf("PE"), repo.get("GB-2")?.tags)
        // search takes the pattern with its wildcards as given. It matches GB-2 only through its
        // PE tag, the one field holding those letters.
        assertEquals(listOf("GB-2"), repo.search("%PE%").map { it.id })
    }
}
