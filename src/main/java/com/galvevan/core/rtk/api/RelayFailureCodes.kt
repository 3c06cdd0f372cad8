/*
 * String codes that go into a FailureReason for relay errors; INVALID_CONFIG is the one
 * RelayConfig.validate returns.
 */
package com.galvevan.core.rtk.api

object RelayFailureCodes {
    /** 地址 / 端口 / 路径 / token 非法。 */
    const val INVALID_CONFIG = "InvalidConfig"

    const val AUTH_FAILED = "AuthFailed"

    const val NOT_FOUND = "NotFound"

    const val SERVER_REJECTED = "ServerRejected"

    const val NETWORK_ERROR = "NetworkError"
}
