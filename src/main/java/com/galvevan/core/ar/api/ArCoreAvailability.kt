package com.galvevan.core.ar.api

/**
 * ArCore 可用性状态。
 */
enum class ArCoreAvailability {
    /** 设备支持且 ARCore 已安装、可用。 */
    SUPPORTED,

    /** 设备支持 ARCore，但依赖尚未安装。 */
    SUPPORTED_NOT_INSTALLED,

    /** 设备支持但 ARCore APK 版本过旧。 */
    APK_TOO_OLD,

    /** 设备不在 Google ARCore 认证列表。 */
    UNSUPPORTED,

    /** 可用性未知。 */
    UNKNOWN,
}
