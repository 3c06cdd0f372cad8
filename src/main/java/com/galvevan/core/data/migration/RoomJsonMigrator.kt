/*
 * Imports the legacy JSON store into Room once, using a marker file and a mutex as guards.
 * migrateIfNeeded serializes callers and runs runMigration on the IO dispatcher. Any throwable
 * other than cancellation becomes a FAILED report, and the ready gate always completes so
 * awaitReady callers resume.
 * runMigration checks the marker, reads the snapshot, checks that Room is empty, then imports the
 * sanitized data in one transaction. Every path that returns normally writes the marker, so later
 * calls return ALREADY_DONE, while a thrown failure leaves no marker and the next call retries.
 */
package com.galvevan.core.data.migration

import android.content.Context
import android.util.Log
import androidx.room.withTransaction
import com.galvevan.core.data.db.PipelineDatabase
import com.galvevan.core.data.db.entity.AlignmentRecordEntity
import com.galvevan.core.data.db.entity.AnchorRecordEntity
import com.galvevan.core.data.db.entity.MarkerDescriptorEntity
import com.galvevan.core.data.db.entity.RecordingDatasetEntity
import com.galvevan.core.data.db.toEntity
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One-shot migration: imports the legacy JSON store into Room.
 *
 * It runs only while no marker file exists, and the importer refuses to run
 * unless every Room table is empty. Legacy JSON files are never deleted.
 *
 * [awaitReady] lets callers wait until the migration has settled.
 */
class RoomJsonMigrator(
    context: Context,
    private val database: PipelineDatabase,
) {
    /**
     * IMPORTED, ALREADY_DONE, ROOM_NOT_EMPTY and NO_SOURCE come from runMigration's return points;
     * FAILED comes only from the catch in migrateIfNeeded.
     */
    enum class Status { ALREADY_DONE, NO_SOURCE, ROOM_NOT_EMPTY, IMPORTED, FAILED }

    /** Outcome of one [migrateIfNeeded] call. */
    data class Report(
        val status: Status,
        /** Per collection: rows imported. */
        val imported: Map<String, Int> = emptyMap(),
        /** Per collection: rows dropped while sanitizing the snapshot. */
        val dropped: Map<String, Int> = emptyMap(),
        /** Per JSON file: the name of its source state. */
        val fileStates: Map<String, String> = emptyMap(),
        /** Only for [Status.FAILED]. */
        val error: String? = null,
    )

    /**
     * Whether this path is a regular file is the only thing that makes runMigration skip all work.
     */
    private val markerFile = File(context.applicationContext.filesDir, MARKER_NAME)
    private val storeDir = File(context.applicationContext.filesDir, "store")
    private val arDir = File(context.applicationContext.filesDir, "ar")

    /**
     * Completed by the first migrateIfNeeded call; later complete calls return false and change
     * nothing.
     */
    private val ready = CompletableDeferred<Unit>()
    private val mutex = Mutex()

    /**
     * Completes once the one-shot migration has settled — done, skipped
     * (already done / no source / Room not empty) or failed.
     */
    suspend fun awaitReady() = ready.await()

    /** Runs the migration if it has not run yet. Safe to call repeatedly. */
    suspend fun migrateIfNeeded(): Report {
        /**
         * Holding the lock means a second concurrent caller starts only after the first has
         * finished, so it finds the marker and gets ALREADY_DONE, unless the first failed.
         */
        mutex.withLock {
            val report = try {
                withContext(Dispatchers.IO) { runMigration() }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Failures are reported, not thrown; the ready gate opens regardless.
                Report(Status.FAILED, error = t.message ?: t.javaClass.simpleName)
            } finally {
                // Runs on success, failure and cancellation alike, so awaitReady never hangs once
                // migrateIfNeeded has been entered.
                ready.complete(Unit)
            }
            Log.i(
                TAG,
                "status=${report.status} imported=${report.imported} " +
                    "dropped=${report.dropped} files=${report.fileStates}",
            )
            return report
        }
    }

    private suspend fun runMigration(): Report {
        // A directory with the marker's name does not count, because isFile is false for it.
        if (markerFile.isFile) return Report(Status.ALREADY_DONE)

        val snapshot = StoreJsonReader(storeDir, arDir).read()
        val fileStates = snapshot.fileStates.mapValues { (_, s) -> s.name }

        // Never merge into an already-populated Room.
        if (!roomIsEmpty()) {
            // Writing the marker here means no later call re-checks Room, even if its tables are
            // emptied afterwards.
            writeMarker()
            return Report(Status.ROOM_NOT_EMPTY, fileStates = fileStates)
        }

        // Either condition alone skips the import; the marker is still written, so a JSON file
        // that appears later is never imported.
        if (snapshot.allFilesMissing || !snapshot.hasAnyData) {
            writeMarker()
            return Report(Status.NO_SOURCE, fileStates = fileStates)
        }

        val (imported, dropped) = importSnapshot(snapshot)
        writeMarker()
        return Report(Status.IMPORTED, imported, dropped, fileStates)
    }

    private suspend fun roomIsEmpty(): Boolean =
        database.withTransaction {
            // The && chain stops at the first non-zero count; the sync outbox, ledger and standard
            // tables are checked even though the import never fills them.
            database.areaDao().count() == 0 &&
                database.pipelineDao().nodeCount() == 0 &&
                database.pipelineDao().segmentCount() == 0 &&
                database.inspectionDao().taskCount() == 0 &&
                database.inspectionDao().pointCount() == 0 &&
                database.inspectionDao().defectCount() == 0 &&
                database.attachmentDao().count() == 0 &&
                database.anchorRecordDao().count() == 0 &&
                database.alignmentRecordDao().count() == 0 &&
                database.markerDescriptorDao().count() == 0 &&
                database.recordingDatasetDao().count() == 0 &&
                database.syncOutboxDao().count() == 0 &&
                database.ledgerDao().deviceCount() == 0 &&
                database.ledgerDao().inspectionCount() == 0 &&
                database.standardDao().count() == 0
        }

    /**
     * Sanitizes the snapshot, then inserts parents before children in one
     * transaction. Returns the imported counts and the sanitizer's drop counts.
     */
    private suspend fun importSnapshot(
        snapshot: StoreSnapshot,
    ): Pair<Map<String, Int>, Map<String, Int>> {
        // Rows the sanitizer removes are counted per collection in data.dropped, which is returned
        // unchanged.
        val data = snapshot.sanitized()

        // If any upsert throws, the whole transaction rolls back and no marker is written, so the
        // next call finds Room empty and retries.
        val imported = database.withTransaction {
            val imported = LinkedHashMap<String, Int>()

            // Areas, nodes, segments and anchors are inserted before tasks, points and defects, so
            // parents exist before their children.
            data.areas.forEach { database.areaDao().upsert(it.toEntity()) }
            // The count is the list size, not the number of rows Room actually changed.
            imported["areas"] = data.areas.size

            data.nodes.forEach { database.pipelineDao().upsertNode(it.toEntity()) }
            imported["pipeline_nodes"] = data.nodes.size

            data.segments.forEach { database.pipelineDao().upsertSegment(it.toEntity()) }
            imported["pipeline_segments"] = data.segments.size

            data.anchors.forEach { database.anchorRecordDao().upsert(it.toEntity()) }
            imported["anchor_records"] = data.anchors.size

            data.tasks.forEach { database.inspectionDao().upsertTask(it.toEntity()) }
            imported["inspection_tasks"] = data.tasks.size

            data.points.forEach { database.inspectionDao().upsertPoint(it.toEntity()) }
            imported["inspection_points"] = data.points.size

            data.defects.forEach { database.inspectionDao().upsertDefect(it.toEntity()) }
            imported["defect_records"] = data.defects.size

            data.alignments.forEach { database.alignmentRecordDao().upsert(it.toEntity()) }
            imported["alignment_records"] = data.alignments.size

            data.markers.forEach { database.markerDescriptorDao().upsert(it.toEntity()) }
            imported["marker_descriptors"] = data.markers.size

            data.recordings.forEach { database.recordingDatasetDao().upsert(it.toEntity()) }
            imported["recording_datasets"] = data.recordings.size

            // The LinkedHashMap keeps insertion order, so the logged map lists the collections in
            // import order.
            imported.toMap()
        }

        return imported to data.dropped
    }

    private fun writeMarker() {
        // A failed marker write is swallowed. The next call then imports again, or reports
        // ROOM_NOT_EMPTY if Room already holds rows.
        runCatching {
            markerFile.parentFile?.mkdirs()
            // Only the file's existence is ever checked; its JSON content is never read.
            markerFile.writeText("""{"version":1,"migratedAt":${System.currentTimeMillis()}}""")
        }
    }

    companion object {
        private const val TAG = "RoomMigration"
        const val MARKER_NAME = "room-migration-v1.done"
    }
}

/**
 * The pose is stored as its toString() text in poseJson. A null pose throws
 * IllegalArgumentException from requireNotNull, so an anchor without a pose cannot be converted.
 */
private fun AnchorRecordJson.toEntity() = AnchorRecordEntity(
    id = id, areaId = areaId, kind = kind, markerName = markerName,
    poseJson = requireNotNull(pose).toString(), alignmentId = alignmentId,
    validRadiusM = validRadiusM, createdAt = createdAt,
)

/**
 * A null markerName becomes an empty string. A null supportMarkers stays null, and otherwise it is
 * kept as its string form.
 */
private fun AlignmentRecordJson.toEntity() = AlignmentRecordEntity(
    id = id, areaId = areaId, markerName = markerName ?: "", method = method,
    scale = scale, rotationDeg = rotationDeg, translationXMm = translationXMm,
    translationYMm = translationYMm, residualErrorMm = residualErrorMm,
    supportMarkers = supportMarkers?.toString(), createdAt = createdAt,
)

/**
 * All fields are copied straight across with no reshaping or defaults.
 */
private fun MarkerDescriptorJson.toEntity() = MarkerDescriptorEntity(
    id = id, areaId = areaId, name = name, imgdbFile = imgdbFile,
    physicalWidthMm = physicalWidthMm, physicalHeightMm = physicalHeightMm,
    note = note, createdAt = createdAt,
)

/**
 * This is also a direct copy, so any null in an optional field passes through unchanged.
 */
private fun RecordingDatasetJson.toEntity() = RecordingDatasetEntity(
    id = id, name = name, dirPath = dirPath, durationMs = durationMs,
    cameraTrack = cameraTrack, hasCustomTrack = hasCustomTrack,
    deviceModel = deviceModel, deviceFingerprint = deviceFingerprint,
    appVersion = appVersion, arCoreVersion = arCoreVersion,
    purpose = purpose, notes = notes, createdAt = createdAt,
)
