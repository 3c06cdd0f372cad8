package com.galvevan.core.ar.api

import android.app.Activity

/**
 * 宿主环境抽象：ARCore 可用性查询与触发安装流程。
 */
interface ArCoreEnvironment {

    /** 查询当前设备 ARCore 可用性。 */
    suspend fun availability(): ArCoreAvailability

    /**
     * 触发 ARCore 安装/更新流程。
     */
    suspend fun requestInstall(activity: Activity): ArCoreInstallResult
}
