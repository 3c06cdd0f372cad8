/*
 * Serializable enum naming an anchor's source, encoded as the lowercase strings "gps" or "hub".
 */
package com.galvevan.core.domain.topology

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AnchorSource {
    @SerialName("gps") GPS,
    @SerialName("hub") HUB
}
