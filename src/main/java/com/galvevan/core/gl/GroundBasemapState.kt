package com.galvevan.core.gl

/**
 * 底图状态的不可变快照：五个字段一并读取，不会读到拼了一半的状态。
 *
 * 纯数据 + 纯派生，零 GL。
 */
data class GroundBasemapState(
    /** 底图是否启用。 */
    val enabled: Boolean = false,
    /** 是否仍在加载。 */
    val loading: Boolean = false,
    /** 总瓦片数。 */
    val tiles: Int = 0,
    /** 已贴图瓦片数。 */
    val loaded: Int = 0,
    /** 失败瓦片数。 */
    val failed: Int = 0,
) {
    /** 是否已有贴图瓦片。 */
    val hasTextures: Boolean get() = loaded > 0
}
