/*
 * Defines one Room table row per geometry change. Each row is tied to an area by a foreign key, so
 * deleting the area also deletes its rows. Separate indices on areaId, segmentId and syncState
 * speed up lookups by those columns.
 */
package com.galvevan.core.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Recorded change to a segment's geometry: the before/after JSON plus the
 * positioning quality, operator and device it was applied with.
 */
@Entity(
    tableName = "geometry_change_record",
    foreignKeys = [
        ForeignKey(
            entity = AreaEntity::class,
            parentColumns = ["id"],
            childColumns = ["areaId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index("areaId"),
        Index("segmentId"),
        Index("syncState")
    ]
)
/**
 * The caller must supply the string id, because Room does not generate it. Only afterJson is
 * required of the two snapshots. segmentId is indexed but has no foreign key. operation and
 * syncState are plain strings with no value check.
 */
data class GeometryChangeRecordEntity(
    @PrimaryKey val id: String,
    val areaId: String,
    val segmentId: String,
    val operation: String,
    val beforeJson: String? = null,
    val afterJson: String,
    val rtkTier: String? = null,
    val hdop: Double? = null,
    val satellites: Int? = null,
    val calibrationRef: String? = null,
    val operator: String? = null,
    val deviceFingerprint: String? = null,
    val appVersion: String? = null,
    val appliedAt: Long,
    val syncState: String,
    val note: String? = null
)
