/*
 * Fixed error code strings for standard search failures.
 */
package com.galvevan.core.domain.contract

/** 规范检索的稳定错误码。 */
object StandardSearchCodes {
    const val NETWORK = "NETWORK"
    const val BAD_JSON = "BAD_JSON"
    const val HTTP_401 = "HTTP_401" // 鉴权失败

    /**
     * Builds a code from a status: http(404) gives HTTP_404, and http(401) equals HTTP_401.
     */
    fun http(status: Int) = "HTTP_$status"
}
