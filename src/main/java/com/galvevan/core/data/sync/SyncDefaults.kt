/*
 * The built-in sync server. None is shipped, so config is null and sync stays off until a base URL
 * and token are saved through SyncSettingsStore.
 */
package com.galvevan.core.data.sync

/** 内置默认同步配置；已存配置优先，两者皆无即未配置。 */
object SyncDefaults {
    val config: SyncConfig? = null
}
