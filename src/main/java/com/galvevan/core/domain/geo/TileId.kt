package com.galvevan.core.domain.geo

/**
 * 瓦片坐标。纯模型，零平台依赖。
 *
 * @param z 缩放级别
 * @param x 列索引
 * @param y 行索引
 */
data class TileId(val z: Int, val x: Int, val y: Int)
