package com.galvevan.feature.modeling

/** 변경 이력 1행. */
data class ChangeRow(
    val id: String,
    val operationLabel: String,
    val operator: String?,
    val timeText: String,
    val rtkTier: String?,
)
