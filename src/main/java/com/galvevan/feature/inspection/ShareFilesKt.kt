/*
 * Shares an app-private file through the system chooser.
 */
package com.galvevan.feature.inspection

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File

/** 把一个私有文件包成 FileProvider URI，弹系统分享面板。失败通过 onError 给出原因。 */
fun sharePrivateFile(
    context: Context,
    file: File,
    mimeType: String,
    chooserTitle: String,
    onError: (String) -> Unit,
) {
    try {
        // The authority must match a FileProvider declared in the manifest as packageName plus
        // ".fileprovider". getUriForFile throws when the file lies outside that provider's
        // configured paths.
        val uri: Uri =
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent =
            Intent(Intent.ACTION_SEND)
                .setType(mimeType)
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_SUBJECT, file.name)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(Intent.createChooser(intent, chooserTitle))
    } catch (e: Throwable) {
        // Any throwable is passed on as a message. A null message becomes the unknown-error text.
        onError("分享失败：${e.message ?: "未知错误"}")
    }
}
