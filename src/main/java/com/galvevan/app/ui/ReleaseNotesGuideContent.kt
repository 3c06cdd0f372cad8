/*
 * Guide content of the release-notes destination: shows ReleaseNotesScreen for the running version
 * with the page-guide scope, the version status and the bundled notes.
 */
package com.galvevan.app.ui

import androidx.compose.runtime.Composable
import com.galvevan.app.ui.guide.PageGuideScope

/** 更新说明页的引导内容：当前版本 1.1.9，检查更新与下载链接交给调用方。 */
@Composable
internal fun ReleaseNotesGuideContent(
    guide: PageGuideScope,
    status: VersionStatus,
    notes: ReleaseNotes,
    checkVersion: () -> Unit,
    openUrl: (String) -> Unit,
    onBack: () -> Unit,
) {
    ReleaseNotesScreen(
        notes = notes,
        currentVersion = "1.1.9",
        status = status,
        onCheckUpdate = checkVersion,
        onOpenUrl = openUrl,
        onBack = onBack,
        guide = guide,
    )
}
