/*
 * Encodes an edit to a segment's or node's attributes as JSON text. The companion helpers first
 * flatten SegmentAttributes or NodeAttributes into the shared nullable snapshot. They then wrap
 * that snapshot with a target tag and an optional id, and encode the result with a shared Json
 * instance into a String. beforePayload leaves before null and puts the snapshot in after, while
 * builder fills both.
 */
package com.galvevan.core.domain.modeling

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Typed payload codec for ATTRIBUTE_CHANGE modeling changes.
 *
 * Attribute changes carry the affected target (segment or node) and a
 * before/after snapshot of its attributes.
 */
@Serializable
data class AttributeChangePayload(
    val format: String = FORMAT,
    val version: Int = VERSION,
    val target: String,
    /** Id of the changed segment or node; may be null. */
    val targetId: String? = null,
    /** Null when there is no prior state. */
    val before: AttributeSnapshot? = null,
    val after: AttributeSnapshot,
) {
    /**
     * Flattened, nullable attribute snapshot shared across targets. Only fields
     * that pertain to the edited target are populated; the rest stay null so a
     * single codec covers segment and node attribute changes.
     */
    @Serializable
    data class AttributeSnapshot(
        val medium: String? = null,
        val diameterMm: Int? = null,
        val burialDepthMm: Int? = null,
        val name: String? = null,
        val elevationMm: Int? = null,
    )

    companion object {
        /**
         * Default for the format field, so every payload built through the companion helpers
         * carries this tag.
         */
        const val FORMAT = "attribute-change-v1"
        /**
         * Default for the version field; it moves independently of the suffix inside FORMAT.
         */
        const val VERSION = 1

        /**
         * Suggested values for target, which is a plain String and is not checked against these
         * constants here.
         */
        const val TARGET_SEGMENT = "segment"
        const val TARGET_NODE = "node"

        /**
         * Shared by both helpers unless a caller passes its own encoder.
         */
        private val defaultJson = Json {
            // Produces indented, multi-line text rather than a single compact line.
            prettyPrint = true
            // Without this, format and version would be left out of the output because they equal
            // their defaults, and a null before would also be dropped.
            encodeDefaults = true
        }

        /** Snapshot a segment's mutable attributes. */
        fun segmentSnapshot(attributes: SegmentAttributes): AttributeSnapshot =
            AttributeSnapshot(
                medium = attributes.medium.name,
                diameterMm = attributes.diameterMm,
                burialDepthMm = attributes.burialDepthMm,
            )

        /** Snapshot a node's mutable attributes. */
        fun nodeSnapshot(attributes: NodeAttributes): AttributeSnapshot =
            AttributeSnapshot(
                name = attributes.name,
                elevationMm = attributes.elevationMm,
            )

        /** Build a payload with no prior state. */
        fun beforePayload(
            target: String,
            targetId: String?,
            snapshot: AttributeSnapshot,
            encoder: Json = defaultJson,
        ): String = encoder.encodeToString(
            serializer(),
            AttributeChangePayload(target = target, targetId = targetId, before = null, after = snapshot),
        )

        /** Build a payload with both the prior and the new state. */
        fun builder(
            target: String,
            targetId: String?,
            before: AttributeSnapshot,
            after: AttributeSnapshot,
            encoder: Json = defaultJson,
        ): String = encoder.encodeToString(
            serializer(),
            AttributeChangePayload(
                target = target,
                targetId = targetId,
                before = before,
                after = after,
            ),
        )
    }
}
