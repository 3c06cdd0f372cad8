/*
 * Immutable record of an entry's id, circuit, name and cable path, plus optional
 * attributes and lat/lon coordinates.
 */
package com.galvevan.core.domain.topology

internal class PEntry(
    val id: String,
    val circuit: String,
    val name: String,
    val cablePath: String,
    val deviceType: String?,
    val commissionDate: String?,
    val cableModel: String?,
    val length: Double?,
    val remark: String?,
    val lat: Double?,
    val lon: Double?,
)
