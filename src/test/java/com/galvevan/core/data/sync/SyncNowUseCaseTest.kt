/*
 * Drives SyncNowUseCase over an in-memory Room database, with a fake SyncClient that records each
 * call in order and returns fixed results. The use case is built from real export and import use
 * cases and RoomSyncRepository. A mutable clock is passed as now, so retry backoff can be tested
 * by advancing time. The tests cover a full cycle (inspection upload, NTRIP config push, modeling
 * upload, master-data pull), a failed inspection upload that is queued in the outbox and retried
 * later, and a configuration rejected before any network call.
 */
package com.galvevan.core.data.sync

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.data.FileAttachmentRepository
import com.galvevan.core.data.RoomAreaRepository
import com.galvevan.core.data.RoomChangeLogRepository
import com.galvevan.core.data.RoomInspectionRepository
import com.galvevan.core.data.RoomLedgerInspectionRepository
import com.galvevan.core.data.RoomLedgerRepository
import com.galvevan.core.data.RoomPipelineRepository
import com.galvevan.core.data.RoomSyncRepository
import com.galvevan.core.data.RoomTransactionRunner
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.GeometryChangeRecord
import com.galvevan.core.domain.entity.GeometryOperation
import com.galvevan.core.domain.entity.Medium
import com.galvevan.core.domain.entity.PipelineSegment
import com.galvevan.core.domain.usecase.ExportInspectionUseCase
import com.galvevan.core.domain.usecase.ExportModelingSyncUseCase
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase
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
class SyncNowUseCaseTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val db = Room.inMemoryDatabaseBuilder(context, PipelineDatabase::class.java).build()
    private val syncRepository = RoomSyncRepository(db)
    /**
     * Fake current time in milliseconds; tests advance it to make queued retries come due.
     */
    private var clock = 1_000_000L
    /**
     * Names of the client methods, in the order the use case called them.
     */
    private val calls = mutableListOf<String>()
    /**
     * When true, pushInspections fails with NetworkError; the backoff test relies on this.
     */
    private var inspectionsFail = false

    private val client = object : SyncClient {
        override suspend fun pushInspections(exportJson: String): Outcome<SyncResult> {
            calls += "inspections"
            return if (inspectionsFail) Outcome.Failure(FailureReason("NetworkError", "down"))
            else Outcome.Ok(SyncResult(counts = SyncCounts(tasks = SyncMergeCounts(inserted = 1))))
        }
        override suspend fun pushNtripConfig(config: NtripConfigDto): Outcome<Unit> {
            calls += "ntrip"
            // Always fails, so the test can check how the cycle handles a rejected account push.
            return Outcome.Failure(FailureReason("Rejected", "bad account"))
        }
        override suspend fun pushModelingChanges(documentJson: String): Outcome<SyncResult> {
            calls += "modeling"
            return Outcome.Ok(SyncResult(modelingCounts = ModelingSyncCounts(records = SyncRecordCounts(inserted = 1))))
        }
        override suspend fun pullMasterData(): Outcome<String> {
            calls += "pull"
            // Returns the exchange-v2.json fixture as master data, so the import writes real
            // segments into db.
            return Outcome.Ok(File("stubs/data/exchange-v2.json").readText())
        }
    }

    /**
     * syncClientFactory always returns the fake client. Every repository shares the same db, so
     * the exports see the rows the tests insert.
     */
    private val useCase = SyncNowUseCase(
        syncClientFactory = { client },
        exportInspection = ExportInspectionUseCase(
            RoomInspectionRepository(db), FileAttachmentRepository(context), File(context.filesDir, "exports"), "test",
        ),
        exportModelingSync = ExportModelingSyncUseCase(syncRepository, RoomAreaRepository(db), "test"),
        importFullExchange = ImportFullExchangeUseCase(
            RoomAreaRepository(db), RoomPipelineRepository(db), RoomLedgerRepository(db),
            RoomLedgerInspectionRepository(db), RoomTransactionRunner(db),
        ),
        syncRepository = syncRepository,
        now = { clock },
    )
    private val config = SyncConfig("http://127.0.0.1:1", "tok")

    @After fun close() = db.close()

    @Test
    fun runsPushesThenPullInOrderAndKeepsGoingPastAnAccountFailure() = runBlocking {
        // One area, one segment and one pending geometry change give the modeling upload exactly
        // one change to send.
        RoomAreaRepository(db).upsert(Area("a1", "北关片区", createdAt = 1, updatedAt = 1))
        RoomPipelineRepository(db).insertSegment(PipelineSegment("s1", "a1", "LOCAL-1", Medium.GAS, updatedAt = 1))
        RoomChangeLogRepository(db).insert(GeometryChangeRecord("c1", "a1", "s1", GeometryOperation.SET_GEOMETRY, afterJson = "{}", appliedAt = 1))
        val phases = mutableListOf<SyncPhase>()

        val summary = (useCase.syncNow(config, NtripConfigDto(mode = NtripConfigDto.MODE_DIRECT_NTRIP), phases::add) as Outcome.Ok).value

        // The NTRIP push runs between the two uploads but reports no phase of its own. Its failure
        // lands in summary.errors and does not stop the modeling push or the pull.
        assertEquals(listOf("inspections", "ntrip", "modeling", "pull"), calls)
        assertEquals(listOf(SyncPhase.UPLOADING_INSPECTIONS, SyncPhase.UPLOADING_MODELING, SyncPhase.PULLING, SyncPhase.DONE), phases)
        assertEquals(listOf("CORS 账号上行失败：bad account"), summary.errors)
        assertEquals(listOf(1, 1), listOf(summary.inspectionsPushed, summary.changesPushed))
        // Once the modeling upload succeeds, the pending change no longer counts as pending.
        assertEquals(0, syncRepository.pendingChangeCount())
        assertEquals(true, summary.segmentsUpdatedDown > 0)
    }

    @Test
    fun failedUploadStopsTheCycleAndIsRetriedAfterBackoff() = runBlocking {
        inspectionsFail = true
        // No NTRIP config is passed here, and the failed inspection upload ends the cycle, so
        // neither the modeling push nor the pull is called.
        val summary = (useCase.syncNow(config) as Outcome.Ok).value
        assertEquals(listOf("inspections"), calls)
        assertEquals(listOf("巡检上行失败：down"), summary.errors)
        val queued = syncRepository.outboxById(SyncNowUseCase.OUTBOX_ID_INSPECTIONS)!!
        // The first retry is scheduled 2 × 60 000 ms, that is two minutes, after the failure time.
        assertEquals(clock + 2 * 60_000L, queued.nextAttemptAt)
        assertEquals(1, useCase.pendingSyncCount())

        // One minute later the retry is not yet due, so draining performs nothing.
        clock += 60_000L
        assertEquals(0, useCase.drainDueRetries(config))
        inspectionsFail = false
        // At the two-minute mark the entry is due, and with the client now succeeding one retry
        // completes and the queue empties.
        clock += 60_000L
        assertEquals(1, useCase.drainDueRetries(config))
        assertEquals(0, useCase.pendingSyncCount())
    }

    @Test
    fun invalidConfigFailsBeforeAnyCall() = runBlocking {
        // An ftp URL is rejected as InvalidConfig, and the calls list stays empty.
        val result = useCase.syncNow(SyncConfig("ftp://x", "tok"))
        assertEquals("InvalidConfig", (result as Outcome.Failure).reason.code)
        assertEquals(emptyList<String>(), calls)
    }
}
