/*
 * Decodes JSON text into an ElevationModel and reports every problem as a failure outcome rather
 * than throwing.
 */
package com.galvevan.core.domain.scene3d

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import kotlinx.serialization.json.Json

/**
 * 高程文档解析。
 *
 * 失败码：`ParseError` 解码失败；`EmptyDocument` 文档不含 nodes/segments/terrain，
 * 或过滤后无有效数值。默认忽略未知键。
 */
class ElevationModelParser(
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    fun parse(text: String): Outcome<ElevationModel> {
        // Any decoding exception becomes a ParseError carrying the exception's message.
        val doc = runCatching { json.decodeFromString<ElevationDocument>(text) }
            .getOrElse { return Outcome.Failure(FailureReason("ParseError", it.message)) }
        if (doc.nodes.isEmpty() && doc.segments.isEmpty() && doc.terrain == null)
            return Outcome.Failure(FailureReason("EmptyDocument", "高程文档不含 nodes/segments/terrain"))
        val model = ElevationModel.from(doc)
        // This catches documents that have fields but no usable values, such as nodes whose
        // elevations are all null with no segments or terrain.
        if (model.isEmpty) return Outcome.Failure(FailureReason("EmptyDocument", "高程文档无有效数值"))
        return Outcome.Ok(model)
    }
}
