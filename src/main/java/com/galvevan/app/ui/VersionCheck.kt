/*
 * Turns a remote version fetch into a VersionStatus, then derives from that status the download
 * target, the version shown as latest, and per-entry checks. Every comparison goes through
 * compareVersions, not string equality, so all these helpers agree on what counts as the same
 * version.
 */
package com.galvevan.app.ui

import com.galvevan.core.common.Outcome
import com.galvevan.core.data.version.VersionFeed

/**
 * 버전 확인 보조 로직 (원격 버전 페치 결과 + 현재 버전 비교).
 *
 * 페치 결과를 화면에 바로 쓸 수 있도록 [VersionStatus] 로 정리합니다.
 */

/**
 * 페치 결과를 화면용 [VersionStatus] 로 변환합니다.
 * - `Ok` feed 의 버전이 [currentVersion] 보다 크면 [VersionStatus.UpdateAvailable],
 *   아니면(같거나 더 낮으면) [VersionStatus.UpToDate].
 * - `Failure` 는 [VersionStatus.Offline] 으로 정리합니다.
 */
fun resolveVersionStatus(currentVersion: String, result: Outcome<VersionFeed>): VersionStatus = when (result) {
    is Outcome.Ok -> {
        val feed = result.value
        // Only a strictly positive result counts as newer. An equal or lower remote version
        // becomes UpToDate, so a local build ahead of the feed never offers a download.
        if (compareVersions(feed.version, currentVersion) > 0) {
            VersionStatus.UpdateAvailable(feed)
        } else {
            // The remote version is kept even when it is not newer, so resolveLatestVersion can
            // show it with serverAuthoritative = true.
            VersionStatus.UpToDate(remoteVersion = feed.version, releasedAt = feed.releasedAt)
        }
    }
    // 사유(detail) 우선, 없으면 code.
    is Outcome.Failure -> VersionStatus.Offline(result.reason.detail ?: result.reason.code)
}

/**
 * 받을 APK 다운로드 타겟.
 *
 * 새 버전이 확인됐고(= [VersionStatus.UpdateAvailable]) 피드에 [VersionFeed.apkUrl] 이 있을 때만 타겟을 돌려줍니다.
 * - [VersionStatus.UpdateAvailable] 이 아니면(최신·확인 중·오프라인) → null (다운로드할 게 없음).
 * - 버전은 있지만 [VersionFeed.apkUrl] 이 비면 → null.
 */
fun resolveDownloadTarget(status: VersionStatus): DownloadTarget? {
    // Every status other than UpdateAvailable returns null here, Checking included.
    val feed = (status as? VersionStatus.UpdateAvailable)?.feed ?: return null
    // A blank or whitespace-only URL yields no target even though a newer version exists.
    if (feed.apkUrl.isBlank()) return null
    return DownloadTarget(version = feed.version, apkUrl = feed.apkUrl)
}

/**
 * 현재 [VersionStatus] 와 번들된 [ReleaseNotes] 로부터 화면에서 "최신" 으로 표시할 버전을 결정합니다.
 * - [VersionStatus.UpToDate] → 원격 피드에서 받은 버전이 곧 최신.
 * - [VersionStatus.UpdateAvailable] → 새로 받은 원격 버전이 곧 최신.
 * - [VersionStatus.Checking] / [VersionStatus.Offline] → 번들된 노트의 최신 버전으로 폴백.
 */
fun resolveLatestVersion(status: VersionStatus, notes: ReleaseNotes): LatestVersion = when (status) {
    is VersionStatus.UpToDate -> LatestVersion(status.remoteVersion, serverAuthoritative = true)
    is VersionStatus.UpdateAvailable -> LatestVersion(status.feed.version, serverAuthoritative = true)
    // With no remote answer, the bundled notes' latest version is shown and flagged serverAuthoritative =
    // false.
    VersionStatus.Checking, is VersionStatus.Offline -> LatestVersion(notes.latest, serverAuthoritative = false)
}

/**
 * 패치노트 목록에서 [entryVersion] 이 [latest] 와 같은 버전인지(= "최신" 뱃지를 붙일지) 판단합니다.
 * 버전 문자열을 그대로 비교하지 않고 [compareVersions] 로 비교합니다.
 * [latest] 의 버전이 비어 있으면(아직 확인된 버전 없음) 항상 false.
 */
fun isLatestMarked(entryVersion: String, latest: LatestVersion): Boolean {
    // A blank latest version never marks an entry, whatever compareVersions would return for blank
    // input.
    if (latest.version.isBlank()) return false
    return compareVersions(entryVersion, latest.version) == 0
}

/**
 * [version] 에 해당하는 패치노트가 번들에 존재하는지 판단합니다.
 * [isLatestMarked] 와 마찬가지로 문자열이 아닌 [compareVersions] 로 비교합니다.
 * [version] 이 비면(아직 버전 미확인) 항상 false.
 */
fun ReleaseNotes.containsVersion(version: String): Boolean {
    // A blank query never matches an entry, for the same reason as in isLatestMarked.
    if (version.isBlank()) return false
    return versions.any { compareVersions(it.version, version) == 0 }
}
