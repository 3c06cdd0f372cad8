package com.galvevan.core.ar.api

/** [ArCoreEnvironment.requestInstall] 结果。 */
enum class ArCoreInstallResult {
    /** 已安装。 */
    INSTALLED,

    /** 已请求安装。 */
    INSTALL_REQUESTED,

    /** 失败。 */
    FAILED,
}
