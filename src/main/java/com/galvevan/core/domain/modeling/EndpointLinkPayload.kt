/*
 * Builds JSON strings recording a segment's start and end node ids, optionally with their prior
 * values. Both helpers wrap snapshots in a payload stamped with the fixed format tag and version,
 * then encode it as pretty-printed JSON.
 */
package com.galvevan.core.domain.modeling

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class EndpointLinkPayload(
    val format: String = FORMAT,
    val version: Int = VERSION,
    val segmentId: String,
    val before: EndpointSnapshot? = null,
    val after: EndpointSnapshot
) {
    @Serializable
    data class EndpointSnapshot(
        val startNodeId: String? = null,
        val endNodeId: String? = null
    )

    companion object {
        const val FORMAT = "endpoint-link-v1"
        const val VERSION = 1

        /**
         * encodeDefaults makes format, version and a null before appear in the output instead of
         * being dropped.
         */
        private val defaultJson = Json { prettyPrint = true; encodeDefaults = true }

        fun snapshot(startNodeId: String?, endNodeId: String?): EndpointSnapshot {
            return EndpointSnapshot(startNodeId = startNodeId, endNodeId = endNodeId)
        }

        fun beforePayload(
            segmentId: String,
            snapshot: EndpointSnapshot,
            encoder: Json = defaultJson
        ): String {
            // The given snapshot goes into after, and before stays null.
            val payload = EndpointLinkPayload(
                segmentId = segmentId,
                before = null,
                after = snapshot
            )
            return encoder.encodeToString(serializer(), payload)
        }

        fun builder(
            segmentId: String,
            before: EndpointSnapshot,
            after: EndpointSnapshot,
            encoder: Json = defaultJson
        ): String {
            // Both snapshots are required here, so before is never null in this output.
            val payload = EndpointLinkPayload(
                segmentId = segmentId,
                before = before,
                after = after
            )
            return encoder.encodeToString(serializer(), payload)
        }
    }
}
