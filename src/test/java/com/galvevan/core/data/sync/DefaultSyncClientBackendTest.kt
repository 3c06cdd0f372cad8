/*
 * Exercises DefaultSyncClient against the StubServer backend and its seed data, checking the
 * decoded replies of push and pull calls. One test pushes a modeling document, then pulls master
 * data to confirm the accepted segment was stored. The other test pushes the same inspection
 * export twice and round-trips an NTRIP config. Each test gets its own temporary server state
 * directory, deleted afterwards, so nothing one test writes reaches the other.
 */
package com.galvevan.core.data.sync

import com.galvevan.core.common.Outcome
import com.galvevan.testing.StubServer
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's sync client against the stand-in backend (stubs/Backend.java) on its seed data. */
class DefaultSyncClientBackendTest {
    private val state = Files.createTempDirectory("backend").toFile()
    private val backend = StubServer("Backend", "tok", "stubs/data", state.path)
    private val client = DefaultSyncClient(SyncConfig("http://127.0.0.1:${backend.port}", "tok"))

    @After
    fun tearDown() {
        backend.close()
        state.deleteRecursively()
    }

    @Test
    fun modelingPushTakesTheChangeOnTheCurrentBaseAndReportsTheStaleOne() = runBlocking {
        // YS-01 declares baseRevision 2 and revision 3, and is expected to be accepted. YS-02
        // declares base 0, which the test expects the server to report as a base_revision_stale
        // conflict.
        val document = """{"format":"modeling-sync-v1","version":1,"exportedAt":"2025-03-02T00:00:00Z",
            "exporterVersion":"test","segments":[
              {"name":"YS-01","area":"北关片区","medium":"DRAIN","polyline":[[1,2],[3,4]],"revision":3,"baseRevision":2},
              {"name":"YS-02","area":"北关片区","medium":"DRAIN","revision":2,"baseRevision":0}],
            "records":[{"id":"R1","areaId":"a","segmentId":"s1","operation":"MOVE","afterJson":"{}","appliedAt":1}]}"""
        // Only the accepted segment appears in segmentRevisions; the stale one appears only in
        // conflictedSegmentNames and conflicts.
        val result = (client.pushModelingChanges(document) as Outcome.Ok).value
        assertEquals(mapOf("YS-01" to 3), result.segmentRevisions)
        assertEquals(setOf("YS-02"), result.conflictedSegmentNames)
        assertEquals("base_revision_stale", result.conflicts.single().reason)
        assertEquals(1, result.modelingCounts!!.records.inserted)

        // Pulling master data shows the push was persisted: YS-01 now carries revision 3 and the
        // pushed polyline.
        val exported = Json.parseToJsonElement((client.pullMasterData() as Outcome.Ok).value).jsonObject
        val ys01 = exported.getValue("segments").jsonArray.map { it.jsonObject }
            .single { it.getValue("name").jsonPrimitive.content == "YS-01" }
        assertEquals(3, ys01.getValue("revision").jsonPrimitive.int)
        assertEquals("[[1,2],[3,4]]", ys01.getValue("polyline").toString())
    }

    @Test
    fun aRepeatedInspectionUploadIsDuplicateAndTheNtripConfigRoundTrips() = runBlocking {
        val export = """{"format":"inspection-export-v1","version":1,"exportedAt":"2025-03-02T00:00:00Z",
            "exporterVersion":"test","tasks":[{"id":"T1","name":"北关巡检","status":"DONE","points":["P1"]}],
            "points":[{"id":"P1","taskId":"T1","poseJson":"{}","inspectedAt":1}]}"""
        val first = (client.pushInspections(export) as Outcome.Ok).value
        assertEquals(1, first.counts.points.inserted)
        assertEquals(false, first.duplicate)
        // Sending the identical export a second time is flagged as duplicate, and its point is
        // counted as unchanged rather than inserted.
        val again = (client.pushInspections(export) as Outcome.Ok).value
        assertEquals(true, again.duplicate)
        assertEquals(1, again.counts.points.unchanged)

        // Before any push the server holds no NTRIP config, so the pull succeeds with null; after
        // the push, the same DTO reads back equal.
        assertEquals(Outcome.Ok(null), client.pullNtripConfig())
        val ntrip = NtripConfigDto(NtripConfigDto.MODE_SERVER_RELAY, relayBaseUrl = "http://127.0.0.1:8788", relayToken = "r")
        assertEquals(Outcome.Ok(Unit), client.pushNtripConfig(ntrip))
        assertEquals(Outcome.Ok(ntrip), client.pullNtripConfig())
    }
}
