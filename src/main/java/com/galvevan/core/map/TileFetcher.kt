/*
 * Defines the single blocking fetch operation that both the HTTP fetcher and the retrying fetcher
 * implement.
 */
package com.galvevan.core.map

/**
 * TileFetcher：瓦片字节取数契约。
 *
 * 同步取字节：在 IO 线程调。
 *
 * 入参：瓦片 url（已含 z/x/y 替换）。行为：取到回字节；取不到回 null；网络异常抛 [java.io.IOException]。
 */
fun interface TileFetcher {
    /**
     * Declares IOException for Java callers, who must then handle it; Kotlin callers are not
     * required to.
     */
    @Throws(java.io.IOException::class)
    fun fetch(url: String): ByteArray?
}
