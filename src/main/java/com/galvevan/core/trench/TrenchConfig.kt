package com.galvevan.core.trench

/**
 * N-trench（平行多线）配置：
 *  - count：线条数
 *  - spacing：相邻线间距
 *  - offsets：每条线相对中心轨道的横向偏移 list（默认对称 `(i - center)*spacing`）
 *  - trenchNo：该槽位坑号（可选）
 */
data class TrenchConfig(
    val count: Int = 5,
    val spacing: Double = 1.0,
    val offsets: List<Double> = listOf(-2.0, -1.0, 0.0, 1.0, 2.0),
    val trenchNo: String = "",
)
