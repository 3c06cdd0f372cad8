package com.galvevan.core.data.version

import com.galvevan.core.common.Outcome

/**
 * 远端版本订阅仓库：拉取版本清单并解析为 [VersionFeed]，结果以 `Outcome` 表达。
 */
interface VersionFeedRepository {

    /**
     * 拉取并解析版本清单。
     *
     * @param overrideUrl 可选——非空时仅对本次调用覆盖端点；null 用默认端点。
     * @return 成功时为解析出的 [VersionFeed]，否则为失败原因。
     */
    suspend fun fetch(
        overrideUrl: String? = null,
    ): Outcome<VersionFeed>
}
