/*
 * Runs a manual sync cycle against a server client built from the passed config: export and upload
 * inspections, optionally upload the CORS account, export and upload modeling data, then download
 * and import master data. One `syncNow` call is the sequence; errors pile up in a local list, and
 * the summary is still returned as `Outcome.Ok`. Failed uploads are stored in the repository
 * outbox under one fixed id per operation, so each operation holds at most one pending entry.
 * `drainDueRetries` later replays these entries, and a direct success marks them SENT.
 */
package com.galvevan.core.data.sync

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import com.galvevan.core.domain.contract.SyncOutboxItem
import com.galvevan.core.domain.contract.SyncRepository
import com.galvevan.core.domain.usecase.ExportInspectionUseCase
import com.galvevan.core.domain.usecase.ExportModelingSyncUseCase
import com.galvevan.core.domain.usecase.ImportFullExchangeUseCase
import com.galvevan.core.domain.usecase.ModelingSyncBundle
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Runs one sync cycle:
 *  - pushes inspections (outbox op `POST /sync/inspections`);
 *  - pushes the CORS account when one is given;
 *  - pushes segments / nodes / junctions / change records via
 *    `exportModelingSync` (outbox op `POST /sync/modeling-changes`);
 *  - pulls master data and imports it via `importFullExchange`.
 *
 * Markers are set per accepted item. Failed uploads are queued in the
 * outbox and retried with exponential backoff by [drainDueRetries].
 */
class SyncNowUseCase(
    private val syncClientFactory: (SyncConfig) -> SyncClient,
    private val exportInspection: ExportInspectionUseCase,
    internal val exportModelingSync: ExportModelingSyncUseCase,
    internal val importFullExchange: ImportFullExchangeUseCase,
    private val syncRepository: SyncRepository,
    /** When true, a failed upload ends the cycle early; otherwise the cycle
     * continues with the next step. */
    private val stopOnUploadFailure: Boolean = true,
    private val now: () -> Long = { System.currentTimeMillis() },
) {

    // Reports progress through `onPhase` and always ends with `SyncPhase.DONE`, unless config
    // validation fails first, which is the only path that returns `Outcome.Failure`. The counters
    // start at zero and are filled only by the steps that succeed, so an early return reports what
    // had been done by then.
    suspend fun syncNow(
        config: SyncConfig,
        ntripConfig: NtripConfigDto? = null,
        onPhase: (SyncPhase) -> Unit = {},
    ): Outcome<SyncSummary> {
        // A validation error stops the cycle before any client is created or any phase is
        // reported.
        config.validate()?.let { return Outcome.Failure(it) }
        val client = syncClientFactory(config)

        val errors = mutableListOf<String>()
        val conflicts = mutableListOf<SyncConflictRow>()
        var inspectionsPushed = 0
        var segmentsPushed = 0
        var changesPushed = 0
        var segmentsUpdatedDown = 0
        var protectedSkipped = 0

        // --- Push 1: inspections ---
        onPhase(SyncPhase.UPLOADING_INSPECTIONS)
        val inspectionJson = exportInspectionJson()
        // If the inspection export or the file read fails, the cycle ends here whatever
        // `stopOnUploadFailure` says, since there is no payload to queue for retry.
        if (inspectionJson == null) {
            errors.add("巡检导出失败，已中止同步")
            onPhase(SyncPhase.DONE)
            return Outcome.Ok(summary(inspectionsPushed, segmentsPushed, changesPushed, segmentsUpdatedDown, protectedSkipped, conflicts, errors))
        }
        when (val push = attempt { client.pushInspections(inspectionJson) }) {
            is Outcome.Ok -> {
                // Counts inserted plus updated rows over tasks, points, defects and attachments,
                // so two updated tasks and three inserted defects give 5.
                inspectionsPushed = acceptedInspections(push.value)
                // A direct success also closes any older queued inspection retry, so
                // `drainDueRetries` will not resend a stale payload.
                settleOutbox(OUTBOX_ID_INSPECTIONS)
            }
            is Outcome.Failure -> {
                errors.add("巡检上行失败：${push.reason.readable()}")
                // Overwrites the single inspection outbox entry with this newest payload and bumps
                // its retry count.
                scheduleRetry(OUTBOX_ID_INSPECTIONS, "POST /sync/inspections", inspectionJson)
                if (stopOnUploadFailure) {
                    onPhase(SyncPhase.DONE)
                    return Outcome.Ok(summary(inspectionsPushed, segmentsPushed, changesPushed, segmentsUpdatedDown, protectedSkipped, conflicts, errors))
                }
            }
        }

        // --- Push 1b: NTRIP/CORS account ---
        if (ntripConfig != null) {
            // A failed account upload is only recorded as an error: it is never queued for retry
            // and never stops the cycle.
            when (val push = attempt { client.pushNtripConfig(ntripConfig) }) {
                is Outcome.Ok -> Unit
                is Outcome.Failure -> errors.add("CORS 账号上行失败：${push.reason.readable()}")
            }
        }

        // --- Push 2: modeling (segments / nodes / junctions / change records) ---
        onPhase(SyncPhase.UPLOADING_MODELING)
        // With `stopOnUploadFailure` false, a failed export leaves `bundle` null, so the modeling
        // push is skipped and the cycle goes on to the pull.
        val exported = attempt { exportModelingSync.export() }
        val bundle = when (exported) {
            is Outcome.Ok -> exported.value
            is Outcome.Failure -> {
                errors.add("建模同步打包失败：${exported.reason.readable()}")
                if (stopOnUploadFailure) {
                    onPhase(SyncPhase.DONE)
                    return Outcome.Ok(summary(inspectionsPushed, segmentsPushed, changesPushed, segmentsUpdatedDown, protectedSkipped, conflicts, errors))
                }
                null
            }
        }
        // An empty bundle is not sent, and in that case any pending modeling outbox entry is left
        // as it is.
        if (bundle != null && (bundle.segmentCount > 0 || bundle.changeCount > 0 || bundle.nodeCount > 0 || bundle.junctionCount > 0)) {
            when (val push = attempt { client.pushModelingChanges(bundle.json) }) {
                is Outcome.Ok -> {
                    // A reply without modeling counts falls back to a default-constructed counts
                    // object.
                    val modelingCounts = push.value.modelingCounts ?: ModelingSyncCounts()
                    segmentsPushed = modelingCounts.segments.accepted
                    // Records the server reports as duplicate are counted too, so a record it
                    // already held still counts as pushed.
                    changesPushed = modelingCounts.records.inserted +
                        modelingCounts.records.duplicate
                    conflicts.addAll(push.value.conflicts.map { it.toRow() })
                    applyModelingSuccess(bundle, push.value)
                    settleOutbox(OUTBOX_ID_MODELING)
                }
                is Outcome.Failure -> {
                    errors.add("建模上行失败：${push.reason.readable()}")
                    // All change ids in the bundle are marked FAILED before the payload is queued
                    // for retry.
                    syncRepository.markChangesSynced(bundle.changeIds, SYNC_STATE_FAILED)
                    scheduleRetry(OUTBOX_ID_MODELING, "POST /sync/modeling-changes", bundle.json)
                    if (stopOnUploadFailure) {
                        onPhase(SyncPhase.DONE)
                        return Outcome.Ok(summary(inspectionsPushed, segmentsPushed, changesPushed, segmentsUpdatedDown, protectedSkipped, conflicts, errors))
                    }
                }
            }
        }

        // --- Pull: master data, imported via importFullExchange ---
        onPhase(SyncPhase.PULLING)
        // The pull runs even after earlier upload errors when the cycle was not stopped. Download
        // and import failures are recorded separately, and either one leaves the down counts at
        // zero.
        when (val pull = attempt { client.pullMasterData() }) {
            is Outcome.Ok -> when (val imported = attempt { importFullExchange.import(pull.value) }) {
                is Outcome.Ok -> {
                    segmentsUpdatedDown = imported.value.segmentCount
                    protectedSkipped = imported.value.protectedSegmentCount
                }
                is Outcome.Failure -> errors.add("主数据导入失败：${imported.reason.readable()}")
            }
            is Outcome.Failure -> errors.add("主数据下行失败：${pull.reason.readable()}")
        }

        onPhase(SyncPhase.DONE)
        return Outcome.Ok(summary(inspectionsPushed, segmentsPushed, changesPushed, segmentsUpdatedDown, protectedSkipped, conflicts, errors))
    }

    /** Pending local changes, pending outbox entries and locally-ahead
     * protected items, for the UI badge. */
    suspend fun pendingSyncCount(): Int = syncRepository.pendingChangeCount() +
        syncRepository.outboxPendingCount() +
        syncRepository.countLocallyAheadProtected()

    /**
     * Replays due outbox entries from earlier failed attempts on their
     * original operation. Returns how many were sent; failed entries are
     * rescheduled with backoff.
     */
    suspend fun drainDueRetries(config: SyncConfig, limit: Int = DEFAULT_RETRY_LIMIT): Int {
        // An invalid config sends nothing and reports zero.
        config.validate()?.let { return 0 }
        val client = syncClientFactory(config)
        var drained = 0
        // Entries come back from the repository filtered by the current time and capped at
        // `limit`, five by default.
        syncRepository.dueOutbox(now(), limit).forEach { item ->
            val result = when (item.operation) {
                "POST /sync/inspections" -> attempt { client.pushInspections(item.payload) }
                "POST /sync/modeling-changes" -> attempt { client.pushModelingChanges(item.payload) }
                else -> null
            }
            // An entry with an unknown operation gets null here and is left unchanged, so it stays
            // due.
            when (result) {
                is Outcome.Ok -> {
                    // Keeps the entry's id, payload and retry count, and only flips its state to
                    // SENT.
                    syncRepository.upsertOutbox(item.copy(state = OUTBOX_STATE_SENT))
                    drained++
                }
                is Outcome.Failure -> scheduleRetry(item.id, item.operation, item.payload)
                null -> Unit
            }
        }
        return drained
    }

    // --- per-item markers (server -> protect lists) ---

    private suspend fun applyModelingSuccess(bundle: ModelingSyncBundle, ack: SyncResult) {
        // Conflicted segments stay unmarked; the others take the server's
        // revision when it reports one.
        val conflictedNames = ack.conflictedSegmentNames
        // Segment conflicts and revisions are both keyed by segment name. A segment without a
        // server revision keeps its local `meta.revision`.
        bundle.segments.forEach { meta ->
            if (meta.name !in conflictedNames) {
                val revision = ack.segmentRevisions[meta.name] ?: meta.revision
                syncRepository.markSegmentSynced(meta.segmentId, revision)
            }
        }
        val conflictedNodeNames = ack.conflictedNodeNames
        // Nodes check conflicts by name but look up revisions by node id, and a node with no
        // server revision is left unmarked.
        bundle.nodes.forEach { meta ->
            if (meta.name !in conflictedNodeNames) {
                ack.nodeRevisions[meta.nodeId]?.let { syncRepository.markNodeSynced(meta.nodeId, it) }
            }
        }
        // Junctions are not checked for conflicts; each is marked only when the server returned a
        // revision for its id.
        bundle.junctions.forEach { meta ->
            ack.junctionRevisions[meta.junctionId]?.let {
                syncRepository.markJunctionSynced(meta.junctionId, it)
            }
        }
        // Change records of conflicted segments stay pending; all others
        // are marked uploaded.
        val conflictIds = bundle.segments
            .filter { it.name in conflictedNames }
            .map { it.segmentId }
            .toSet()
        // Changes are matched to conflicts through segment id. For example, if segment "A" with id
        // 7 conflicted, every change with segmentId 7 stays pending.
        syncRepository.markChangesSynced(
            bundle.changes.filter { it.segmentId !in conflictIds }.map { it.id },
            SYNC_STATE_UPLOADED,
        )
    }

    private suspend fun exportInspectionJson(): String? {
        // Any export failure, including a thrown exception turned into `Failure` by `attempt`,
        // yields null.
        val summary = attempt { exportInspection.export() }.let {
            if (it is Outcome.Ok) it.value else null
        } ?: return null
        // The payload is the text of a fixed-name JSON file inside the export's output directory,
        // and any read exception also yields null.
        return runCatching { File(summary.outputDir, "inspection-export-v1.json").readText() }.getOrNull()
    }

    private fun acceptedInspections(result: SyncResult): Int {
        val c = result.counts
        return c.tasks.inserted + c.tasks.updated + c.points.inserted + c.points.updated +
            c.defects.inserted + c.defects.updated + c.attachments.inserted + c.attachments.updated
    }

    // Does nothing when no entry exists or it is already SENT.
    private suspend fun settleOutbox(id: String) {
        syncRepository.outboxById(id)?.takeIf { it.state != OUTBOX_STATE_SENT }
            ?.let { syncRepository.upsertOutbox(it.copy(state = OUTBOX_STATE_SENT)) }
    }

    // The retry count carries on from whatever entry already has this id. For example, an entry at
    // retry 2 becomes retry 3, due six minutes later when `backoffDelayMs(3)` gives 8 minutes.
    private suspend fun scheduleRetry(id: String, operation: String, payload: String) {
        val existing = syncRepository.outboxById(id)
        val nextRetry = (existing?.retryCount ?: 0) + 1
        syncRepository.upsertOutbox(
            SyncOutboxItem(
                id = id,
                operation = operation,
                payload = payload,
                state = OUTBOX_STATE_PENDING,
                retryCount = nextRetry,
                nextAttemptAt = now() + backoffDelayMs(nextRetry),
            ),
        )
    }

    private fun summary(
        inspectionsPushed: Int,
        segmentsPushed: Int,
        changesPushed: Int,
        segmentsUpdatedDown: Int,
        protectedSkipped: Int,
        conflicts: List<SyncConflictRow>,
        errors: List<String>,
    ) = SyncSummary(inspectionsPushed, segmentsPushed, changesPushed, segmentsUpdatedDown, protectedSkipped, conflicts.toList(), errors.toList())

    private fun SyncConflict.toRow() = SyncConflictRow(entity, name, area, reason, serverRevision, incomingRevision, incomingBaseRevision)

    // Prefers a non-blank detail, otherwise the code, so an exception with no message reads
    // "Unknown".
    private fun FailureReason.readable(): String = detail?.takeIf { it.isNotBlank() } ?: code

    companion object {
        const val OUTBOX_ID_INSPECTIONS = "sync:inspections"
        const val OUTBOX_ID_MODELING = "sync:modeling-changes"
        const val DEFAULT_RETRY_LIMIT = 5
        /** SyncOutboxDao.due replays RETRYING entries once due; countPending skips SYNCED. */
        const val OUTBOX_STATE_PENDING = "RETRYING"
        const val OUTBOX_STATE_SENT = "SYNCED"
        const val SYNC_STATE_UPLOADED = "UPLOADED"
        const val SYNC_STATE_FAILED = "FAILED"

        /** Exponential backoff: 1, 2, 4, … minutes, capped at one hour. */
        fun backoffDelayMs(retryCount: Int): Long {
            // The shift is clamped to 0..10, so `retryCount` 1 gives 2 minutes, 5 gives 32, and 6
            // gives 64, which the cap cuts to 60. Since `scheduleRetry` always passes at least 1,
            // the first wait is 2 minutes.
            val unitMinutes = 1L shl retryCount.coerceIn(0, 10)
            return unitMinutes.coerceAtMost(MAX_BACKOFF_MINUTES) * 60_000L
        }

        /**
         * Turns any `Throwable` from the block, except cancellation, into a `Failure` coded "Unknown"
         * with the exception message as detail. Cancellation is rethrown so the caller stops.
         */
        private suspend fun <T> attempt(block: suspend () -> Outcome<T>): Outcome<T> = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Outcome.Failure(FailureReason("Unknown", e.message))
        }

        private const val MAX_BACKOFF_MINUTES = 60L
    }
}
