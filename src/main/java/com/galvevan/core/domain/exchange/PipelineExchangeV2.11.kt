/*
 * Defines kotlinx-serializable exchange types: the outer payload holds a single required
 * Transform, and StandardDto is also declared here.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

@Serializable
data class PipelineExchangeV2(

    val transform: Transform,
) {

    @Serializable
    data class StandardDto(
        val id: String,
        val category: String,
        val title: String,
        val content: String,
        val tags: List<String> = emptyList(),
        val source: String? = null,      // 来源说明
    )

    /**
     * Only type is required when decoding; a missing params field becomes an empty list, and a
     * missing note becomes null.
     */
    @Serializable
    data class Transform(
        val type: String,
        val params: List<Double> = emptyList(),
        val note: String? = null,
    )
}
