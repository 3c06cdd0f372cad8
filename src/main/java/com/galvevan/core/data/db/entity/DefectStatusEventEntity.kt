/*
 * Stores one status transition of a defect as its own row, so a defect's history is the set of
 * rows sharing its defectId. Deleting the DefectRecordEntity deletes those rows through the
 * cascade.
 */
package com.galvevan.core.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 缺陷状态变更事件。
 *
 * key=id 自增；外键 defectId → DefectRecordEntity（CASCADE）。
 */
@Entity(
    tableName = "defectStatusEvent",
    foreignKeys = [
        ForeignKey(
            entity = DefectRecordEntity::class,
            parentColumns = ["id"],
            childColumns = ["defectId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["defectId"])]
)
/**
 * The id defaults to 0, so Room assigns the next value on insert. fromStatus may be null, while
 * toStatus and at are required.
 */
data class DefectStatusEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val defectId: String,
    val fromStatus: String? = null,
    val toStatus: String,
    val at: Long,
    val actor: String? = null,
    val note: String? = null
)
