package com.galvevan.core.domain.usecase

import java.io.File

/**
 * 轨迹导出结果。
 *
 * @property file 导出文件
 * @property fileName 文件名
 * @property pointCount 原始轨迹点数
 * @property simplifiedPointCount 简化后点数
 * @property exportedAt 导出时间戳
 */
data class TrajectoryExportResult(
    val file: File,
    val fileName: String,
    val pointCount: Int,
    val simplifiedPointCount: Int,
    val exportedAt: Long
)
