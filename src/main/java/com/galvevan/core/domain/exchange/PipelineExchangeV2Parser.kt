/*
 * Decodes exchange JSON into PipelineExchangeV2, returning Outcome.Ok only when format, version
 * and content checks pass, else a coded Outcome.Failure.
 */
package com.galvevan.core.domain.exchange

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import kotlinx.serialization.json.Json

/** 管道交换协议 v2 解析器。 */
class PipelineExchangeV2Parser(
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    fun parse(text: String): Outcome<PipelineExchangeV2> {
        // Any decode exception becomes a ParseError with its message, so parse returns instead of
        // throwing.
        val v = runCatching { json.decodeFromString(PipelineExchangeV2.serializer(), text) }
            .getOrElse { return Outcome.Failure(FailureReason("ParseError", it.message)) }
        // Checks run in order, and the first failing one picks the reason code.
        return when {
            v.format != "pipeline-exchange-v2" ->
                Outcome.Failure(FailureReason("InvalidFormat", "期望 pipeline-exchange-v2，实际 ${v.format}"))
            v.version != 2 ->
                Outcome.Failure(FailureReason("UnsupportedVersion", "version=${v.version}"))
            v.isEmpty() -> Outcome.Failure(FailureReason("EmptyDocument", "文档不含任何数据段"))
            else -> Outcome.Ok(v)
        }
    }
}
