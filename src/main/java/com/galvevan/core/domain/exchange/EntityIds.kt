/*
 * Builds stable string IDs from keys, with a kind prefix so equal names in different kinds hash
 * different keys.
 */
package com.galvevan.core.domain.exchange

import java.util.UUID

object EntityIds {
    /**
     * A name-based UUID of the UTF-8 bytes, so the same key always gives the same ID.
     */
    fun of(key: String): String = UUID.nameUUIDFromBytes(key.toByteArray(Charsets.UTF_8)).toString()

    fun area(name: String): String = of("area:$name")

    fun node(areaName: String, name: String): String = of("node:$areaName:$name")

    fun segment(areaName: String, name: String): String = of("segment:$areaName:$name")
}
