/*
 * Watches one guide step's (anchor registered, revealable visible) pairs and tries to show the
 * step again after its target drops out of view. The Ref holders come from the caller, so the seen
 * flag and attempt count outlive single emissions.
 */
package com.galvevan.app.ui.guide

import android.view.View
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.svenjacobs.reveal.RevealState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

/** Re-reveals the step's target when it was registered again after being hidden. */
internal class PageGuideHostVisibilityCollector(
    private val seenVisible: Ref.BooleanRef,
    private val attempts: Ref.IntRef,
    private val visibility: SnapshotStateMap<String, GuideTargetBounds>,
    private val key: String,
    private val revealState: RevealState,
    private val view: View,
    private val step: GuideStep
) : FlowCollector<Pair<Boolean, Boolean>> {
    override suspend fun emit(value: Pair<Boolean, Boolean>) {
        val anchorRegistered = value.first
        val revealableVisible = value.second
        // A visible emission only records that the step has been on screen. That flag then feeds
        // the re-reveal check below.
        if (revealableVisible) {
            seenVisible.element = true
            return
        }
        if (!shouldRerevealAfterReRegister(
                seenVisible.element,
                anchorRegistered,
                revealableVisible,
                attempts.element,
            )
        ) {
            return
        }
        // Counted before the pause, so an attempt is used up even when the checks after it do not
        // reveal.
        attempts.element++
        // Short pause before re-checking the target.
        delay(300L)
        val now = visibility[key]
        // Checked again after the pause, because the key may have been unregistered or an overlay
        // shown meanwhile.
        if (!revealState.containsRevealable(key) || revealState.isVisible) return
        if (now != null &&
            isTargetPlayable(now, view.height, step.placeBelow)
        ) {
            revealState.tryReveal(key)
        }
    }
}
