/*
 * Maps each ArCoreAvailability value to fixed guidance that a UI can show: an availability flag, a
 * diagnosis and an optional suggested action.
 */
package com.galvevan.core.ar.api

/**
 * The when expression is exhaustive over the enum, so adding a new constant stops compilation
 * until a branch is added here.
 */
object ArCoreAvailabilityMappings {

    /**
     * 由 [ArCoreAvailability] 推导可展示的引导文案。
     */
    fun guidanceFor(availability: ArCoreAvailability): ArCoreAvailabilityGuidance =
        when (availability) {
            // This is the only case with available = true and a null action.
            ArCoreAvailability.SUPPORTED ->
                ArCoreAvailabilityGuidance(
                    available = true,
                    detail = "ARCore 已安装且可用",
                    action = null,
                )
            ArCoreAvailability.SUPPORTED_NOT_INSTALLED ->
                ArCoreAvailabilityGuidance(
                    available = false,
                    detail = "设备支持 ARCore，但未安装「面向 AR 的 Google Play 服务」（com.google.ar.core）",
                    action = "请经设备内置应用商店安装（搜索「Google Play Services for AR / ARCore」）；" +
                        "部分品牌机型也可在厂商应用商店获取；或进入 AR 巡检时使用「打开安装引导」拉起商店页",
                )
            ArCoreAvailability.APK_TOO_OLD ->
                ArCoreAvailabilityGuidance(
                    available = false,
                    detail = "ARCore 版本过旧，与当前应用不兼容",
                    action = "经厂商应用商店或 Google Play 更新「面向 AR 的 Google Play 服务」到兼容版本",
                )
            // Unlike the other unavailable cases, this action offers falling back to running
            // without AR.
            ArCoreAvailability.UNSUPPORTED ->
                ArCoreAvailabilityGuidance(
                    available = false,
                    detail = "该设备不在 Google ARCore 认证清单内，无法运行 AR",
                    action = "确认机型是否在官方支持列表；否则按 docs/04 §9 走「无 AR 运行时」降级",
                )
            // UNKNOWN counts as unavailable, so callers that check available never start AR before
            // detection finishes.
            ArCoreAvailability.UNKNOWN ->
                ArCoreAvailabilityGuidance(
                    available = false,
                    detail = "ARCore 可用性未知（检测未完成或系统组件异常）",
                    action = "稍后点击「重新检测」；仍未知则重启设备或重装 ARCore",
                )
        }
}
