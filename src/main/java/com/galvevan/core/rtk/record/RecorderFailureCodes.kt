/*
 * One string constant, which RecorderConfig.validate uses for every rejected setting.
 */
package com.galvevan.core.rtk.record

/**
 * 记录器 FailureReason 机器码。配置非法用 [INVALID_CONFIG]。
 */
object RecorderFailureCodes {
    const val INVALID_CONFIG: String = "InvalidConfig"
}
