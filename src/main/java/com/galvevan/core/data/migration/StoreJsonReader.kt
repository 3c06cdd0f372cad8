/*
 * Loads every JSON list file from the store and AR directories into one StoreSnapshot and records,
 * for each file, whether it was missing, parsed or corrupt. read() calls readList once per file in
 * a fixed order, and all calls share one state map that becomes the snapshot's fileStates. Read
 * failures never throw out of read(): an absent or bad file yields an empty list.
 */
package com.galvevan.core.data.migration

import com.galvevan.core.domain.entity.Area
import com.galvevan.core.domain.entity.DefectRecord
import com.galvevan.core.domain.entity.InspectionPoint
import com.galvevan.core.domain.entity.InspectionTask
import com.galvevan.core.domain.entity.PipelineNode
import com.galvevan.core.domain.entity.PipelineSegment
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class StoreJsonReader(private val storeDir: File, private val arDir: File) {

    /**
     * These settings let files with extra fields or relaxed JSON syntax decode instead of being
     * marked corrupt.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun read(): StoreSnapshot {
        // The insertion order keeps fileStates keys in the same order as the readList calls
        // below.
        val states = LinkedHashMap<String, SourceState>()
        return StoreSnapshot(
            areas = readList(states, storeFile("areas.json"), Area.serializer()),
            nodes = readList(states, storeFile("pipeline_nodes.json"), PipelineNode.serializer()),
            segments = readList(states, storeFile("pipeline_segments.json"), PipelineSegment.serializer()),
            tasks = readList(states, storeFile("inspection_tasks.json"), InspectionTask.serializer()),
            points = readList(states, storeFile("inspection_points.json"), InspectionPoint.serializer()),
            defects = readList(states, storeFile("defect_records.json"), DefectRecord.serializer()),
            anchors = readList(states, arFile("anchor_records.json"), AnchorRecordJson.serializer()),
            alignments = readList(states, storeFile("alignment_records.json"), AlignmentRecordJson.serializer()),
            markers = readList(states, storeFile("marker_descriptors.json"), MarkerDescriptorJson.serializer()),
            recordings = readList(states, storeFile("recording_datasets.json"), RecordingDatasetJson.serializer()),
            fileStates = states,
        )
    }

    private fun storeFile(name: String) = File(storeDir, name)
    private fun arFile(name: String) = File(arDir, name)

    private fun <T> readList(
        states: MutableMap<String, SourceState>,
        file: File,
        itemSerializer: KSerializer<T>,
    ): List<T> {
        // The prefix depends on the parent directory, so File(storeDir, "areas.json") gives
        // "store/areas.json" and any other parent gives "ar/". If storeDir and arDir are equal,
        // the anchor file is keyed "store/" too.
        val key = if (file.parentFile == storeDir) "store/${file.name}" else "ar/${file.name}"
        // An absent path, or one that is a directory, counts as MISSING.
        if (!file.isFile) {
            states[key] = SourceState.MISSING
            return emptyList()
        }
        // Any exception from reading or decoding fails the whole file, so one malformed element
        // discards every item in it.
        val parsed = runCatching {
            json.decodeFromString(ListSerializer(itemSerializer), file.readText())
        }
        states[key] = if (parsed.isFailure) SourceState.CORRUPT else SourceState.OK
        // A corrupt file and an empty file both return an empty list, and only the state map tells
        // them apart.
        return parsed.getOrElse { emptyList() }
    }
}
