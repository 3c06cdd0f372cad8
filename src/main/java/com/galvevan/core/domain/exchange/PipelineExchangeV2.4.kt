/*
 * Holds a serializable coordinate-system description nested inside an otherwise empty exchange
 * container class.
 */
package com.galvevan.core.domain.exchange

import kotlinx.serialization.Serializable

@Serializable
class PipelineExchangeV2 {
    /**
     * Only type is required; every other field defaults to null, so decoded input may leave those
     * fields out.
     */
    @Serializable
    data class CoordinateSystem(
        val type: String,
        val geodetic: String? = null,
        val projection: String? = null,
        val zone: String? = null,
        val centralMeridian: Double? = null,
        val falseEastingM: Long? = null,
        val unit: String? = null,
        val verticalDatum: String? = null,
    )

}
