/*
 * Actions that leave the current screen: opening a link in the system browser and restarting the
 * app so that a saved RTK configuration is assembled again at start.
 */
package com.galvevan.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process

/** 用系统浏览器打开链接；没有可处理的应用时不做任何事。 */
fun openExternalUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** 重启应用：以新任务重新打开启动页，再结束当前进程。 */
fun restartApp(context: Context) {
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
    context.startActivity(Intent.makeRestartActivityTask(launch.component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    Process.killProcess(Process.myPid())
}
