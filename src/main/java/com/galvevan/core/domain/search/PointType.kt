package com.galvevan.core.domain.search

/**
 * 搜索候选点的语义类型。
 */
enum class PointType(val displayName: String) {
    /** 检查井 ——由管点类别映射而来 */
    WELL("检查井"),

    /** 接头 ——由管点类别映射而来 */
    JOINT("接头"),

    /** 阀门 ——由管点类别映射而来 */
    VALVE("阀门"),

    /** 三通 ——由管点类别映射而来 */
    TEE("三通"),

    /** 人井 ——由管点类别映射而来 */
    MANHOLE("人井"),

    /** 端点 ——由管点类别映射而来 */
    END("端点"),

    /** 拓扑枢纽 */
    HUB("枢纽"),

    /** 拓扑普通节点 */
    NODE("管点"),

    /** 台账设备点 */
    LEDGER("台账点"),

    /** 巡检点 */
    INSPECTION("巡检点"),

    /** 兜底 */
    OTHER("其他"),
}
