/*
 * Turns exchange JSON text into an Outcome in three steps: decode, then check the format string,
 * then check the version. It returns the first failure found, so malformed input yields a Failure
 * rather than a thrown exception. By default, unknown JSON keys are ignored.
 */
package com.galvevan.core.domain.exchange

import com.galvevan.core.common.FailureReason
import com.galvevan.core.common.Outcome
import kotlinx.serialization.json.Json

/**
 * pipeline-exchange-v1 解析器：版本校验、无效 JSON 返回明确失败而非崩溃。
 */
public class PipelineExchangeParser(
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    public fun parse(text: String): Outcome<PipelineExchangeV1> {
        val ex = try {
            json.decodeFromString(PipelineExchangeV1.serializer(), text)
        } catch (e: Throwable) {
            // Any throwable raised while decoding becomes a ParseError that carries the exception
            // message.
            return Outcome.Failure(FailureReason("ParseError", e.message))
        }
        // The format is checked first, so a document with both a wrong format and a wrong version
        // reports InvalidFormat.
        if (ex.format != "pipeline-exchange-v1") {
            return Outcome.Failure(FailureReason("InvalidFormat", "期望 pipeline-exchange-v1，实际 ${ex.format}"))
        }
        // Only version 1 is accepted.
        if (ex.version != 1) {
            return Outcome.Failure(FailureReason("UnsupportedVersion", "version=${ex.version}"))
        }
        return Outcome.Ok(ex)
    }
}
