/*
 * Renders the release-notes screen: a top bar with a check-for-update button, then one scrolling
 * column with the brand header, a current-version card, the bundled version history and a basemap
 * attribution card. Everything shown comes from two inputs, the bundled ReleaseNotes and the
 * network-derived VersionStatus. The screen holds no state of its own and reports actions only
 * through onCheckUpdate, onOpenUrl and onBack. resolveLatestVersion turns status and notes into a
 * LatestVersion whose serverAuthoritative flag and version choose the wording below; the screen
 * and CurrentVersionBar each call it with the same arguments.
 */
package com.galvevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galvevan.app.ui.guide.PageGuideScope
import com.galvevan.app.ui.guide.guideTarget
import com.galvevan.core.map.BasemapSource
import com.galvevan.core.map.BasemapSources
import com.galvevan.core.ui.components.BlueprintButton
import com.galvevan.core.ui.components.BlueprintButtonVariant
import com.galvevan.core.ui.components.BlueprintCard
import com.galvevan.core.ui.components.BlueprintChip
import com.galvevan.core.ui.components.BlueprintChipTone
import com.galvevan.core.ui.components.BlueprintTopBar
import com.galvevan.core.ui.components.MonoText
import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.BlueprintPalette

import java.util.Locale

/**
 * 更新说明页：品牌头 + 当前版本/发布日期/下载 + 版本列表 + 底图数据来源与许可。
 */
@Composable
fun ReleaseNotesScreen(
    notes: ReleaseNotes,
    currentVersion: String,
    status: VersionStatus = VersionStatus.Checking,
    onCheckUpdate: () -> Unit = {},
    onOpenUrl: (String) -> Unit = {},
    onBack: () -> Unit,
    /** 页面引导（可为 null）。 */
    guide: PageGuideScope? = null,
) {
    // The check button is disabled only while status is Checking, so it is enabled again once the
    // result is UpToDate, UpdateAvailable or Offline. The three guideTarget keys, rel_check,
    // rel_download and rel_history, name the regions the optional page guide can point at, and
    // guide may be null.
    Scaffold(
        topBar = {
            BlueprintTopBar(
                title = "更新说明",
                onBack = onBack,
                actions = {
                    BlueprintButton(
                        "检查更新",
                        onClick = onCheckUpdate,
                        modifier = Modifier.guideTarget(guide, "rel_check"),
                        enabled = status != VersionStatus.Checking,
                    )
                },
            )
        },
    ) { inner ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Modifier order above matters: padding(inner) comes before verticalScroll so content
            // stays clear of the top bar, while padding(16.dp) comes after it and so scrolls with
            // the content.
            BrandHeader()
            // 当前版本 + 发布日期 + 下载。
            CurrentVersionBar(
                notes, currentVersion, status, onOpenUrl,
                modifier = Modifier.guideTarget(guide, "rel_download"),
            )
            // With an empty list, neither the list header nor any cards are drawn, and the basemap
            // card still follows.
            if (notes.versions.isEmpty()) {
                Text(
                    "暂无发行说明数据。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = BlueprintPalette.ink2,
                )
            } else {
                // The same status and notes are passed here as in CurrentVersionBar, so the header
                // and the top card describe the same latest version.
                val latest = resolveLatestVersion(status, notes)
                // 数据来源提示：区分服务端最新版与本版内置列表。
                VersionListHeader(
                    status,
                    latest,
                    notes,
                    modifier = Modifier.guideTarget(guide, "rel_history"),
                )
                // Cards follow the order of notes.versions as given; nothing here sorts them, and
                // isLatestMarked decides which single entries get the highlight.
                notes.versions.forEach { entry ->
                    VersionCard(entry, isLatest = isLatestMarked(entry.version, latest))
                }
            }
            // 底图数据来源与许可归属。
            BasemapLicensesCard()
        }
    }
}

/** 底图数据来源与许可归属一览（不含 NONE）。 */
@Composable
private fun BasemapLicensesCard() {
    // NONE is a selectable "no basemap" choice, not a data source, so it has no attribution to
    // show.
    val items = BasemapSources.all.filter { it.source != BasemapSource.NONE }
    BlueprintCard(Modifier.fillMaxWidth()) {
        Text("底图数据来源与许可", style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold, color = BlueprintPalette.ink)
        Spacer(Modifier.padding(top = 4.dp))
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank license is dropped, parentheses included, so an entry reads "·
            // label：attribution" instead of ending with empty brackets.
            items.forEach { b ->
                val line = if (b.license.isEmpty()) "· ${b.label}：${b.attribution}"
                else "· ${b.label}：${b.attribution}（${b.license}）"
                Text(line, style = MaterialTheme.typography.bodySmall, color = BlueprintPalette.ink2)
            }
            Text(
                "· 底图仅在「管线数据（2D）」「现场纠偏（2D）」可选（另有「影像+街道」叠加），" +
                    "默认无底图（浅色网格）；预览 3D 可选地表底图（默认关）。均为公开免 key 源，" +
                    "可离线打包（tools/basemap）。",
                style = MaterialTheme.typography.labelSmall,
                color = BlueprintPalette.ink3,
            )
        }
    }
}

/** 说明页品牌头：「管迹 · AR 巡检」+ CHANGELOG 副标题。 */
@Composable
private fun BrandHeader() {
    // The 34 dp badge is clipped and bordered with the same AppShapes.control shape, so the
    // outline follows the rounded corners.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier
                .size(34.dp)
                .clip(AppShapes.control)
                .background(BlueprintPalette.blue050)
                .border(1.dp, BlueprintPalette.blue200, AppShapes.control),
            contentAlignment = Alignment.Center,
        ) { Text("管", color = BlueprintPalette.blue, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(10.dp))
        Column {
            // Bottom alignment keeps the three title pieces on one baseline row even though the
            // middle dot has a different color.
            Row(verticalAlignment = Alignment.Bottom) {
                Text("管迹", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, color = BlueprintPalette.ink)
                Text(" · ", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, color = BlueprintPalette.blue)
                Text("AR 巡检", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold, color = BlueprintPalette.ink)
            }
            MonoText("CHANGELOG / 更新说明", color = BlueprintPalette.ink3,
                style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 顶部「当前版本」卡：状态 chip + 版本对比行 + 离线提示 + 下载 + 发布日期。 */
@Composable
private fun CurrentVersionBar(
    notes: ReleaseNotes,
    currentVersion: String,
    status: VersionStatus,
    onOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // target may be null; the download button is drawn only when status is UpdateAvailable and
    // target is non-null.
    val latest = resolveLatestVersion(status, notes)
    val target = resolveDownloadTarget(status)              // null 时不显示下载按钮
    BlueprintCard(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Column {
                Text("当前版本", color = BlueprintPalette.ink3, style = MaterialTheme.typography.labelSmall)
                MonoText("v$currentVersion", style = MaterialTheme.typography.titleMedium,
                    color = BlueprintPalette.ink, weight = FontWeight.SemiBold)
            }
            // The weighted spacer takes all free width, pushing the status chip to the right edge
            // of the card.
            Spacer(Modifier.weight(1f))
            VersionStatusChip(status, notes, currentVersion)
        }
        // 当前版本 vs 最新版本对比行（仅服务端权威版本时显示）。
        if (latest.serverAuthoritative && latest.version.isNotBlank()) {
            Spacer(Modifier.padding(top = 6.dp))
            Text("当前 v$currentVersion → 最新 v${latest.version}",
                color = BlueprintPalette.blueDeep, style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.SemiBold)
        }
        // 离线提示：未能联网检查。
        if (status is VersionStatus.Offline) {
            Spacer(Modifier.padding(top = 4.dp))
            Text("离线（未能联网检查）", color = BlueprintPalette.ink3,
                style = MaterialTheme.typography.labelSmall)
        }
        // The summary and download button appear only for UpdateAvailable.
        // formatSize(feed.sizeBytes) labels the button, and the URL opened is target.apkUrl, not a
        // value from feed.
        if (status is VersionStatus.UpdateAvailable) {
            val feed = status.feed
            if (feed.summary.isNotBlank()) {
                Spacer(Modifier.padding(top = 6.dp))
                Text(feed.summary, color = BlueprintPalette.ink2, style = MaterialTheme.typography.bodySmall)
            }
            if (target != null) {
                Spacer(Modifier.padding(top = 8.dp))
                BlueprintButton("下载 v${target.version}（${formatSize(feed.sizeBytes)}）",
                    onClick = { onOpenUrl(target.apkUrl) },
                    variant = BlueprintButtonVariant.Secondary)
            }
        }
        // 发布日期：联网结果优先，否则取本地说明中当前版本的日期。
        val date = when (status) {
            is VersionStatus.UpToDate -> status.releasedAt.take(10)
            is VersionStatus.UpdateAvailable -> status.feed.releasedAt.take(10)
            else -> notes.dateOf(currentVersion)
        }
        // An empty date, whether from the server or from a version missing in the notes, hides the
        // row entirely.
        if (date.isNotEmpty()) {
            Spacer(Modifier.padding(top = 4.dp))
            Text("发布日期 $date", color = BlueprintPalette.ink3, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** 检查状态 chip：检查中 / 已是最新 / 有更新；离线时按本地说明判断。 */
@Composable
internal fun VersionStatusChip(
    status: VersionStatus,
    notes: ReleaseNotes,
    currentVersion: String,
    modifier: Modifier = Modifier,
) {
    // Offline has no server answer, so the chip is decided by notes.isUpToDate. When that is false
    // it names notes.latest, the highest bundled version, not a server version.
    when (status) {
        VersionStatus.Checking ->
            BlueprintChip("检查中…", modifier, tone = BlueprintChipTone.Ghost, dot = true)
        is VersionStatus.UpToDate ->
            BlueprintChip("已是最新 v$currentVersion", modifier, tone = BlueprintChipTone.Ok,
                dot = true)
        is VersionStatus.UpdateAvailable ->
            BlueprintChip("有更新 v${status.feed.version}", modifier, tone = BlueprintChipTone.Warn)
        is VersionStatus.Offline ->
            if (notes.isUpToDate(currentVersion))
                BlueprintChip("已是最新 v$currentVersion", modifier, tone = BlueprintChipTone.Ok, dot = true)
            else
                BlueprintChip("有更新 v${notes.latest}", modifier, tone = BlueprintChipTone.Warn)
    }
}

/** 人类可读的包大小（MB，1 位小数）。size<=0 返回「未知大小」。 */
private fun formatSize(bytes: Long): String {
    // Zero or negative sizes mean the size is unknown, which avoids printing "0.0 MB".
    if (bytes <= 0L) return "未知大小"
    // Binary megabytes: 1,572,864 bytes / 1024 / 1024 = 1.5, shown as "1.5 MB"; 5,242,880 bytes
    // gives "5.0 MB".
    val mb = bytes.toDouble() / 1024.0 / 1024.0
    // Locale.US pins the decimal point, so devices whose locale uses a comma still show "1.5".
    return String.format(Locale.US, "%.1f MB", mb)
}

/** 版本列表区头：说明列表范围（本版内置）与服务端最新版的关系。 */
@Composable
private fun VersionListHeader(
    status: VersionStatus,
    latest: LatestVersion,
    notes: ReleaseNotes,
    modifier: Modifier = Modifier,
) {
    // 列表内置于客户端，以本地内置最高版（notes.latest）描述列表范围。
    val localLatest = notes.latest.ifBlank { "—" }
    // The branches are tested in order. Checking comes first, then a server version missing from
    // the bundled list, then a server version already in it. Every other case, including a blank
    // or non-authoritative latest, gets the offline wording. A blank notes.latest is shown as "—".
    val text = when {
        // 检查中：只声明列表截至本版内置。
        status == VersionStatus.Checking ->
            "下方列表截至本版内置（v$localLatest）；正在联网检查最新版本…"
        // 服务端最新版不在本地列表内。
        latest.serverAuthoritative && !notes.containsVersion(latest.version) && latest.version.isNotBlank() ->
            "更新目标 v${latest.version}（服务端最新）；下方列表截至本版内置（v$localLatest），尚未包含该版说明。"
        // 服务端最新版已在本地列表内。
        latest.serverAuthoritative && latest.version.isNotBlank() ->
            "下方列表截至本版内置（v$localLatest）；联网最新 v${latest.version}。"
        else ->
            "离线：下方列表截至本版内置（v$localLatest），可能落后于服务端最新。"
    }
    Text(text, modifier = modifier, color = BlueprintPalette.ink3,
        style = MaterialTheme.typography.labelSmall)
}

/** 单版本卡：版本号等宽 + 日期 + 可选「最新」chip + 介绍 + 更新项。 */
@Composable
private fun VersionCard(entry: ReleaseNoteEntry, isLatest: Boolean) {
    // When isLatest is true, the version number turns blue and a "最新" chip is pushed to the right
    // by the weighted spacer.
    BlueprintCard(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            MonoText("v${entry.version}", style = MaterialTheme.typography.titleMedium,
                color = if (isLatest) BlueprintPalette.blue else BlueprintPalette.ink,
                weight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            Text(entry.date, color = BlueprintPalette.ink3, style = MaterialTheme.typography.labelSmall)
            Spacer(Modifier.weight(1f))
            if (isLatest) {
                BlueprintChip("最新", tone = BlueprintChipTone.Warn)
            }
        }
        // A blank title and an empty bullet list each drop their spacer too, so a bare entry shows
        // only its header row.
        if (entry.title.isNotBlank()) {
            Spacer(Modifier.padding(top = 4.dp))
            Text(entry.title, color = BlueprintPalette.ink2, style = MaterialTheme.typography.bodySmall)
        }
        if (entry.bullets.isNotEmpty()) {
            Spacer(Modifier.padding(top = 6.dp))
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                entry.bullets.forEach { BulletRow(it) }
            }
        }
    }
}

/**
 * One change item. The bullet is top-aligned so it stays beside the first line when the text
 * wraps.
 */
@Composable
private fun BulletRow(text: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text("•", color = BlueprintPalette.blue, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the text the remaining row width, so long items wrap inside the card
        // instead of overflowing.
        Text(text, style = MaterialTheme.typography.bodySmall,
            color = BlueprintPalette.ink2, modifier = Modifier.weight(1f))
    }
}
