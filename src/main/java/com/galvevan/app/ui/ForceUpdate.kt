/*
 * Builds and shows a blocking update screen from a version status. The status is first checked and
 * reduced to a ForceUpdatePlan, which holds the target version, a summary, an optional download
 * link and a release-page link. The release-page link is always filled in, from the feed's notes
 * link or from a fallback. The overlay composable then renders that plan over the whole app. It
 * hands any chosen link to the caller's onOpenUrl and never opens URLs itself.
 */
package com.galvevan.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.data.version.VersionFeed
import com.galvevan.core.ui.components.BlueprintButton
import com.galvevan.core.ui.components.BlueprintButtonVariant
import com.galvevan.core.ui.components.BlueprintCard
import com.galvevan.core.ui.components.BlueprintChip
import com.galvevan.core.ui.components.BlueprintChipTone
import com.galvevan.core.ui.components.MonoText
import com.galvevan.core.ui.theme.BlueprintPalette

/**
 * Fallback release page, used whenever the feed's notes link is blank.
 */
internal const val DEFAULT_RELEASE_PAGE_URL = "https://releases.example/ar-app/"

/**
 * Looks only at the status type, not at the feed it carries.
 */
internal fun shouldForceUpdate(status: VersionStatus): Boolean = status is VersionStatus.UpdateAvailable

/**
 * Returns null for any status other than UpdateAvailable, and also when that update carries no
 * feed, so in both cases there is no plan to render.
 */
internal fun resolveForceUpdatePlan(status: VersionStatus): ForceUpdatePlan? {
    val update = status as? VersionStatus.UpdateAvailable ?: return null
    val feed = update.feed ?: return null
    // A blank or whitespace-only apkUrl becomes a null downloadUrl, which makes the overlay offer
    // only the release-page button.
    return ForceUpdatePlan(
        version = feed.version,
        summary = feed.summary,
        downloadUrl = feed.apkUrl.trim().takeIf { it.isNotEmpty() },
        releasePageUrl = resolveReleasePageUrl(feed),
    )
}

/**
 * Handles three cases. Blank notes give the default page, and absolute http or https links pass
 * through trimmed. Anything else is treated as a relative path. For example, a notes value of
 * "/notes/2.0.md" loses its leading slash and is appended after the feed's directory, ending in
 * notes/2.0.md beneath it.
 */
internal fun resolveReleasePageUrl(feed: VersionFeed): String {
    val notesUrl = feed.notesUrl.trim()
    if (notesUrl.isEmpty()) return DEFAULT_RELEASE_PAGE_URL
    if (notesUrl.startsWith("http://") || notesUrl.startsWith("https://")) return notesUrl

    // Relative notes paths are resolved against the directory of the version feed.
    val baseUrl = "https://releases.example/ar-app/version.json".substringBeforeLast('/') + "/"
    // trimStart removes every leading slash, so joining with the base's trailing slash never
    // yields a double slash.
    return baseUrl + notesUrl.trimStart('/')
}

/**
 * The only ways out of this overlay are its buttons, each of which passes a URL to onOpenUrl. The
 * caller decides how that URL is opened, and whether the overlay is ever removed.
 */
@Composable
internal fun ForceUpdateOverlay(
    plan: ForceUpdatePlan,
    currentVersion: String,
    onOpenUrl: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Back is consumed so the overlay cannot be dismissed.
    BackHandler(enabled = true) { }

    // A remembered interaction source with a null indication lets the backdrop consume every tap
    // without drawing a ripple. As a result, nothing beneath the overlay receives input.
    val clickBlocker = remember { MutableInteractionSource() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(BlueprintPalette.ink.copy(alpha = 0.92f))
            .clickable(
                interactionSource = clickBlocker,
                indication = null,
                onClick = { },
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Inside this scope, maxHeight is the space left after the 24dp padding. The card below is
        // capped to it so it always fits on screen.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            contentAlignment = Alignment.Center,
        ) {
            BlueprintCard(
                modifier = Modifier
                    .widthIn(max = 420.dp)
                    .fillMaxWidth()
                    .heightIn(max = maxHeight),
                contentPadding = PaddingValues(20.dp),
            ) {
                // Scrolls when the content outgrows the capped card height, for example a long
                // summary on a short or landscape screen.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        BlueprintChip(text = "版本更新", tone = BlueprintChipTone.Warn)
                        Spacer(Modifier.weight(1f))
                        // Shows the move from the running version to the target version, for
                        // example v1.4 → v2.0.
                        MonoText(
                            text = "v$currentVersion → v${plan.version}",
                            style = MaterialTheme.typography.labelSmall,
                            color = BlueprintPalette.ink3,
                        )
                    }

                    Text(
                        text = "发现新版本 v${plan.version}",
                        color = BlueprintPalette.ink,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold,
                    )

                    Text(
                        text = "请更新后使用：为保障数据与功能一致，需安装最新版本才能继续。",
                        color = BlueprintPalette.ink2,
                        style = MaterialTheme.typography.bodyMedium,
                    )

                    // The summary line is left out entirely when it is blank.
                    if (plan.summary.isNotBlank()) {
                        Text(
                            text = plan.summary,
                            color = BlueprintPalette.ink2,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }

                    // With a download link there is a primary install button plus a secondary
                    // release-page button. Without one, the release page becomes the sole primary
                    // action.
                    if (plan.downloadUrl != null) {
                        BlueprintButton(
                            text = "立即更新",
                            onClick = { onOpenUrl(plan.downloadUrl) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        BlueprintButton(
                            text = "打开发布页",
                            onClick = { onOpenUrl(plan.releasePageUrl) },
                            modifier = Modifier.fillMaxWidth(),
                            variant = BlueprintButtonVariant.Secondary,
                        )
                    } else {
                        BlueprintButton(
                            text = "打开发布页",
                            onClick = { onOpenUrl(plan.releasePageUrl) },
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }

                    // This closing hint is always shown, whichever buttons appear above it.
                    Text(
                        text = "更新完成前本层将持续提示；安装新版本后重新打开应用即可继续使用。",
                        color = BlueprintPalette.ink3,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}
