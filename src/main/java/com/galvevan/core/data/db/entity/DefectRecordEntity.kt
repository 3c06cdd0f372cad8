/*
 * Defines the Room table row for one defect found at a point. Each row references a InspectionPointEntity,
 * and rows are removed automatically when that point is deleted; the pointId index serves that
 * cascade and queries by point. Only id, pointId, category, severity and createdAt are required.
 * Every other column is nullable with a null default, so a row can be created with just the
 * required fields and filled in later with grading, equipment and lifecycle data through copy().
 * Per the field docs, timestamps are in milliseconds and lengths in millimetres.
 */
package com.galvevan.core.data.db.entity

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * 缺陷记录。
 *
 * key=id；外键 pointId → InspectionPointEntity（onDelete=CASCADE）；索引 pointId。
 */
@Entity(
    tableName = "defectRecord",
    foreignKeys = [
        ForeignKey(
            entity = InspectionPointEntity::class,
            parentColumns = ["id"],
            childColumns = ["pointId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index(value = ["pointId"])]
)
data class DefectRecordEntity(
    /** 主键。 */
    @PrimaryKey val id: String,
    /** 所属点位。 */
    val pointId: String,
    /** 缺陷大类。 */
    val category: String,
    /** 缺陷等级。 */
    val severity: String,
    /** 缺陷描述（可选）。 */
    val description: String? = null,
    /** 实测值（mm，可选）。 */
    val measuredValueMm: Int? = null,
    /** 距离（mm，可选）。 */
    val distanceMm: Int? = null,
    /** 记录创建时间戳（ms）。 */
    val createdAt: Long,

    // ---- 缺陷评定信息 ----

    /** 缺陷评定等级；为空视为未评定。 */
    val defectGrade: String? = null,
    /** 评定来源（可选）。 */
    val gradeSource: String? = null,
    /** 评定依据（可选）。 */
    val defectBasis: String? = null,
    /** 状态量（可选）。 */
    val stateQuantity: String? = null,
    /** 状态量取值数值（可选）。 */
    val stateQuantityValue: Double? = null,
    /** 状态量单位（可选）。 */
    val stateQuantityUnit: String? = null,

    // ---- 设备部件型号信息 ----

    /** 被检设备品牌（可选）。 */
    val equipmentBrand: String? = null,
    /** 被检设备型号（可选）。 */
    val equipmentModel: String? = null,
    /** 所属组件码（可选）。 */
    val componentCode: String? = null,
    /** 缺陷所在部件路径（可选）。 */
    val componentPath: String? = null,

    // ---- 生命周期 ----

    /** 生命周期状态（可选）。 */
    val status: String? = null,
    /** 发现时间戳（ms，可选）。 */
    val foundAt: Long? = null,
    /** 计划整改时间戳（ms，可选）。 */
    val plannedFixAt: Long? = null,
    /** 实际修复时间戳（ms，可选）。 */
    val fixedAt: Long? = null,
    /** 修复结果（可选）。 */
    val fixResult: String? = null,
    /** 验收结论（可选）。 */
    val acceptance: String? = null,
    /** 最近更新时间戳（ms，可选）。 */
    val updatedAt: Long? = null,
    /** 整改期限时间戳（ms）；null 表示未设期限。 */
    val deadlineAt: Long? = null
)
