package com.galvevan.app.ui

import com.galvevan.core.data.version.VersionFeed

/**
 * 버전 확인 결과 (원격 버전 페치 + 현재 버전 비교).
 */
sealed interface VersionStatus {
    /** 아직 확인 전이거나 페치 진행 중. */
    data object Checking : VersionStatus

    /** 로컬 버전이 원격 최신과 같거나 더 새로움. [remoteVersion]=원격 피드가 보고한 최신 버전, [releasedAt]=원격 릴리스 시각. */
    data class UpToDate(
        val remoteVersion: String = "",
        val releasedAt: String = "",
    ) : VersionStatus

    /** 로컬보다 새 버전이 원격에 있음 — [feed] 엔 새 버전 정보. */
    data class UpdateAvailable(val feed: VersionFeed) : VersionStatus

    /** 버전을 확인하지 못함 — [reason] 은 실패 사유. */
    data class Offline(val reason: String) : VersionStatus
}
