/*
 * Wraps another fetcher and repeats the call after an IOException, returning the first result that
 * comes back, null included.
 */
package com.galvevan.core.map

import java.io.IOException

/**
 * RetryingTileFetcher · 最小装饰器添重试，包住任一 [TileFetcher]。
 *
 * 只对 [IOException] 重试；内层回 null 不算失败，直接返回。
 * 耗尽后把最后一个 [IOException] 原样抛出。[CancellationException] 不重试
 * （非 IOException · 直接透传）。
 *
 * @param delegate 真正执行取数的内层 fetcher。
 * @param retries 失败后追加尝试次数（不含首次）· 默认 1（首次 + 1 重试 = 共 2 次）· 须非负。
 */
class RetryingTileFetcher(
    private val delegate: TileFetcher,
    private val retries: Int = 1,
) : TileFetcher {

    init {
        require(retries >= 0) { "retries 必须非负" }
    }

    override fun fetch(url: String): ByteArray? {
        var lastError: IOException? = null
        repeat(retries + 1) {
            try {
                // Because repeat is inline, this return leaves fetch itself on the first attempt
                // that does not throw.
                return delegate.fetch(url)
            } catch (e: IOException) {
                lastError = e // 记下本次错误，继续重试
            }
        }
        // With retries at least 0 there is always one attempt, so reaching this line means every
        // attempt threw and lastError is set.
        throw lastError!! // 耗尽仍败 → 抛出最后一次错误
    }
}
