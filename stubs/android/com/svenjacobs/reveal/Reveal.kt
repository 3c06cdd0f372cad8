/*
 * Stand-in for the reveal spotlight library (com.svenjacobs.reveal), whose only served build can't
 * run on Compose 1.7.6. It holds just the members the guide code calls: a canvas that dims the
 * screen while a target is revealed, leaves that target's bounds clear, routes taps inside and
 * outside them, and shows the overlay content above or below the target.
 */
package com.svenjacobs.reveal

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.Canvas

/** Shape of the clear area around a revealed target. */
sealed class RevealShape {
    data class RoundRect(val cornerSize: Dp) : RevealShape()
}

/** Where overlay content sits relative to the revealed target. */
sealed class RevealOverlayArrangement {
    sealed class Vertical : RevealOverlayArrangement()
    data object Top : Vertical()
    data object Bottom : Vertical()
}

internal class Revealable(val coordinates: LayoutCoordinates?, val shape: RevealShape, val padding: PaddingValues)

/** Which revealables exist and which one, if any, is shown. */
class RevealState internal constructor() {
    internal val revealables = mutableStateMapOf<Any, Revealable>()
    internal var currentKey by mutableStateOf<Any?>(null)

    val isVisible: Boolean get() = currentKey != null

    fun containsRevealable(key: Any): Boolean = revealables.containsKey(key)

    /** Shows [key]; throws when no revealable has that key. */
    suspend fun reveal(key: Any) {
        require(containsRevealable(key)) { "revealable not found: $key" }
        currentKey = key
    }

    /** Shows [key] when it is registered; returns whether it did. */
    suspend fun tryReveal(key: Any): Boolean {
        if (!containsRevealable(key)) return false
        currentKey = key
        return true
    }

    suspend fun hide() {
        currentKey = null
    }
}

@Composable
fun rememberRevealState(): RevealState = remember { RevealState() }

/** The full-screen layer the overlay is drawn on. */
class RevealCanvasState internal constructor() {
    internal var coordinates: LayoutCoordinates? = null
    internal var overlay by mutableStateOf<(@Composable () -> Unit)?>(null)
}

@Composable
fun rememberRevealCanvasState(): RevealCanvasState = remember { RevealCanvasState() }

@Composable
fun RevealCanvas(
    revealCanvasState: RevealCanvasState,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Box(modifier.fillMaxSize().onGloballyPositioned { revealCanvasState.coordinates = it }) {
        content()
        revealCanvasState.overlay?.invoke()
    }
}

/** Receiver of a [Reveal]'s content. */
interface RevealScope

/** Receiver of the overlay content: aligns it to the revealed target. */
interface RevealOverlayScope {
    fun Modifier.align(verticalArrangement: RevealOverlayArrangement.Vertical, clip: Boolean = true): Modifier
}

/** Marks this element as revealable under [key]. */
fun Modifier.revealable(
    key: Any,
    revealState: RevealState,
    shape: RevealShape = RevealShape.RoundRect(4.dp),
    padding: PaddingValues = PaddingValues(8.dp),
): Modifier = this.onGloballyPositioned { revealState.revealables[key] = Revealable(it, shape, padding) }

@Composable
fun Reveal(
    revealCanvasState: RevealCanvasState,
    modifier: Modifier = Modifier,
    onRevealableClick: (key: Any) -> Unit = {},
    onOverlayClick: (key: Any) -> Unit = {},
    revealState: RevealState = rememberRevealState(),
    overlayContent: @Composable RevealOverlayScope.(key: Any) -> Unit = {},
    content: @Composable RevealScope.() -> Unit,
) {
    val key = revealState.currentKey
    DisposableEffect(revealState, key) {
        val overlay: (@Composable () -> Unit)? = key?.let { k -> { RevealOverlay(revealCanvasState, revealState, k, onRevealableClick, onOverlayClick, overlayContent) } }
        if (overlay != null) revealCanvasState.overlay = overlay
        // Clears only its own overlay: a page leaving is disposed after the next page revealed.
        onDispose { if (revealCanvasState.overlay === overlay) revealCanvasState.overlay = null }
    }
    Box(modifier) { object : RevealScope {}.content() }
}

@Composable
private fun RevealOverlay(
    canvas: RevealCanvasState,
    state: RevealState,
    key: Any,
    onRevealableClick: (Any) -> Unit,
    onOverlayClick: (Any) -> Unit,
    overlayContent: @Composable RevealOverlayScope.(key: Any) -> Unit,
) {
    val target = state.revealables[key]
    val density = LocalDensity.current
    val direction = LocalLayoutDirection.current
    val root = canvas.coordinates
    val hole: Rect = with(density) {
        val c = target?.coordinates
        if (root == null || c == null || !c.isAttached) Rect.Zero else {
            val b = root.localBoundingBoxOf(c)
            val p = target.padding
            Rect(
                b.left - p.calculateLeftPadding(direction).toPx(), b.top - p.calculateTopPadding().toPx(),
                b.right + p.calculateRightPadding(direction).toPx(), b.bottom + p.calculateBottomPadding().toPx(),
            )
        }
    }
    val corner = with(density) { ((target?.shape as? RevealShape.RoundRect)?.cornerSize ?: 0.dp).toPx() }
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(key, hole) {
                detectTapGestures { at: Offset -> if (hole.contains(at)) onRevealableClick(key) else onOverlayClick(key) }
            },
    ) {
        Canvas(Modifier.fillMaxSize().graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)) {
            drawRect(Color.Black.copy(alpha = 0.6f))
            drawRoundRect(Color.Transparent, hole.topLeft, hole.size, CornerRadius(corner), blendMode = BlendMode.Clear)
        }
        val scope = object : RevealOverlayScope {
            override fun Modifier.align(verticalArrangement: RevealOverlayArrangement.Vertical, clip: Boolean): Modifier =
                layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        val y = when (verticalArrangement) {
                            RevealOverlayArrangement.Top -> hole.top - placeable.height
                            RevealOverlayArrangement.Bottom -> hole.bottom
                        }.toInt()
                        val top = if (clip) y.coerceIn(0, (constraints.maxHeight - placeable.height).coerceAtLeast(0)) else y
                        val left = (hole.center.x.toInt() - placeable.width / 2)
                            .coerceIn(0, (constraints.maxWidth - placeable.width).coerceAtLeast(0))
                        placeable.place(left, top)
                    }
                }
        }
        scope.overlayContent(key)
    }
}
