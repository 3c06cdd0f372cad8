/*
 * Holds the Android-free text and timing constants for the post-install recheck button, plus two
 * pure functions. buttonLabel picks the label from the rechecking flag, and noticeFor maps any
 * stage other than READY to the not-ready notice. Callers pass in the flag and stage, and the
 * object holds no mutable state.
 */
package com.galvevan.feature.arview

/**
 * 装完 ARCore 后"重新检查"按钮的反馈文案。
 * 这里只放**无 Android 依赖**的文案常量与一个 stage→提示 判别纯函数。
 *
 * - [buttonLabel]：待命态 vs 重检中态的按钮文案。
 * - [noticeFor]：重检结果提示——**仅 READY 不提示**；任何**非 READY** 一律返回 [NOT_READY_NOTICE]。
 */
internal object ArRecheckFeedback {

    /** 待命态按钮文案。 */
    const val IDLE_LABEL = "已完成安装，重新检查"

    /** 检测进行中文案。 */
    const val CHECKING_LABEL = "检查中…"

    /** 保持"检查中…"可见的下限时长（毫秒）。 */
    const val MIN_CHECKING_VISIBLE_MS = 600L

    /** 重检仍非 READY 时的提示。 */
    const val NOT_READY_NOTICE = "仍未检测到 ARCore，请确认已安装后重试"

    /** 提示的可见时长（毫秒）。 */
    const val NOTICE_VISIBLE_MS = 2500L

    const val DEBUG_TAP_PROBE = false

    /** 按钮文案：重检中返回 [CHECKING_LABEL]，待命返回 [IDLE_LABEL]。 */
    fun buttonLabel(rechecking: Boolean): String = if (rechecking) CHECKING_LABEL else IDLE_LABEL

    /** 重检结果提示文案：READY → null（不提示）；仍未就绪 → [NOT_READY_NOTICE]。 */
    fun noticeFor(stage: ArViewModel.Stage): String? =
        if (stage == ArViewModel.Stage.READY) null else NOT_READY_NOTICE

}
