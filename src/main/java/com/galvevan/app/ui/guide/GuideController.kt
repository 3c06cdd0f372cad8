/*
 * Holds the guide state shared by screens: an auto-play switch loaded from GuidePreferences and
 * exposed as a StateFlow, and a one-shot play-request flag that requestPlay raises and
 * consumePlayRequest clears. Per-page seen flags are not cached, so each query reads preferences
 * directly. The home helpers are the same calls with the page id "home".
 */
package com.galvevan.app.ui.guide

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 화면 공통 가이드 상태.
 *
 * "자동 재생 여부"와 "재생 시작" 신호를 보유한다.
 * - [autoEnabled]: 가이드 자동 재생 ON/OFF. 초기값은 [GuidePreferences] 에서 읽고,
 *   토글 시 즉시 영속화한다.
 * - [playRequested]: 사용자가 "재생 시작"을 요청한 일회성 신호. [consumePlayRequest]로 내린다.
 *
 * 가이드 seen 여부는 페이지별로 따로 기록된다.
 */
class GuideController(private val preferences: GuidePreferences) {

    /**
     * Read only once, at construction. Later changes reach observers only through setAutoEnabled.
     */
    private val _autoEnabled = MutableStateFlow(preferences.isAutoGuideEnabled())
    val autoEnabled: StateFlow<Boolean> = _autoEnabled.asStateFlow()

    /**
     * Stays true until consumePlayRequest is called. Because StateFlow drops equal values, a
     * second requestPlay before consumption emits nothing new.
     */
    private val _playRequested = MutableStateFlow(false)
    val playRequested: StateFlow<Boolean> = _playRequested.asStateFlow()

    /** 자동 가이드 ON/OFF 토글. 즉시 영속화한다. */
    fun setAutoEnabled(enabled: Boolean) {
        // Persisted before the flow changes, so an observer reacting to the new value already
        // finds it stored.
        preferences.setAutoGuideEnabled(enabled)
        _autoEnabled.value = enabled
    }

    /** 특정 페이지의 가이드 seen 여부. */
    fun isPageSeen(pageId: String): Boolean = preferences.isPageSeen(pageId)

    /** 특정 페이지를 이미 본 것으로 기록. */
    fun markPageSeen(pageId: String) = preferences.markPageSeen(pageId)

    /** 특정 페이지 진입 시 자동 재생 여부: 자동 가이드가 켜져 있고, 해당 페이지를 아직 안 본 경우에만 true. */
    fun shouldAutoPlay(pageId: String): Boolean = _autoEnabled.value && !preferences.isPageSeen(pageId)

    /** 전체 가이드 seen 초기화. */
    fun reset() = preferences.resetAllSeen()

    /** 수동 "재생 시작" 요청. */
    fun requestPlay() { _playRequested.value = true }

    /** 재생 요청을 소비한다. */
    fun consumePlayRequest() { _playRequested.value = false }

    // ————————————————— 홈 가이드 전용 —————————————————

    /** 홈 가이드를 이미 봤는지 여부. */
    fun isHomeGuideSeen(): Boolean = isPageSeen("home")

    /** 홈 가이드 seen 기록. */
    fun markHomeGuideSeen() = markPageSeen("home")

    /** 자동 가이드 ON 이고, 홈 가이드를 아직 안 본 경우에만 true. */
    fun shouldAutoPlayHome(): Boolean = shouldAutoPlay("home")
}
