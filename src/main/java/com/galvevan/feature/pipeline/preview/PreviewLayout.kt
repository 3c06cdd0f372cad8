/*
 * Chooses the preview layout tier from the available width and height, then derives how far the
 * terrain badge sits above the bottom edge for that tier.
 *
 * Builds the pipeline preview's adaptive screen shell and the info panel for the selected pipe
 * segment. PreviewResponsiveLayout chooses, by tier, between a scene with a side panel beside it
 * and a scene with a bottom overlay on top. PreviewInfoRail shows an idle note when nothing is
 * selected. When a segment is selected, it shows the meta text, parsed by parseSelectionMeta into
 * a title and label/value rows, followed by a wrapping row of action buttons. No state is held
 * here: selection, pin state and every action come in as parameters and callbacks, and sizes and
 * colors come from PreviewLayoutSpec.
 */
package com.galvevan.feature.pipeline.preview

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.galvevan.core.ui.theme.asNumeric

/**
 * 预览页布局档位判定 + 浮层定位。
 */
object PreviewLayout {
    /** 宽展开屏最小宽度（dp）。达到此宽度且宽度 >= 高度时为 Expanded。 */
    const val EXPANDED_MIN_WIDTH_DP: Int = 840

    /** 中等屏最小宽度（dp）。 */
    const val MEDIUM_MIN_WIDTH_DP: Int = 600

    /**
     * @param widthDp 可用宽度（dp）
     * @param heightDp 可用高度（dp）
     */
    fun resolve(widthDp: Int, heightDp: Int): PreviewLayoutTier = when {
        // Expanded also needs width at least equal to height, so a 900 by 1000 dp window drops to
        // Medium.
        widthDp >= EXPANDED_MIN_WIDTH_DP && widthDp >= heightDp -> PreviewLayoutTier.Expanded
        widthDp >= MEDIUM_MIN_WIDTH_DP -> PreviewLayoutTier.Medium
        else -> PreviewLayoutTier.Compact
    }

    /**
     * 计算地形贴图标识相对预览底边的上浮偏移。
     *
     * Expanded 固定为 8dp；其余档位为底部 overlay 超出部分（不小于 0）再加 8dp。
     *
     * @param overlayHeightDp 底部 overlay 高度（dp）
     * @param overlayTopInsetDp overlay 起于底边上方的距离（dp）
     */
    fun bottomBadgeInset(
        tier: PreviewLayoutTier,
        overlayHeightDp: Dp,
        overlayTopInsetDp: Dp,
    ): Dp {
        if (tier == PreviewLayoutTier.Expanded) return 8.dp
        // For example, a 100 dp overlay with a 60 dp top inset gives 40 dp, placing the badge 48
        // dp up; negative results clamp to 0.
        val belowNav = (overlayHeightDp - overlayTopInsetDp).coerceAtLeast(0.dp)
        return belowNav + 8.dp
    }
}


/** 把多行 meta 解析为结构化属性（首行为标题，其余行按冒号拆成标签与值）。 */
internal fun parseSelectionMeta(meta: String): PreviewSelectionMeta {
  // Lines are trimmed and blank ones dropped before the title is picked, so leading empty lines
  // never become the title: "\n 管段A \nDN: 200\n" yields ["管段A", "DN: 200"].
  val lines = meta.lines().map(String::trim).filter(String::isNotEmpty)
  // Empty or all-blank meta gives an empty title and no fields; PreviewMetaContent then shows the
  // "已选中" fallback.
  if (lines.isEmpty()) return PreviewSelectionMeta(title = "", fields = emptyList())
  val title = lines.first()
  val fields = lines.drop(1).map { line ->
    val sep = line.indexOf('：').takeIf { it > 0 } ?: line.indexOf(':').takeIf { it > 0 }
    if (sep != null) {
      PreviewMetaField(line.substring(0, sep).trim(), line.substring(sep + 1).trim())
    } else {
      // A line without a usable colon becomes a value-only field; PreviewMetaRow then omits the
      // label and its spacer.
      PreviewMetaField("", line)
    }
  }
  return PreviewSelectionMeta(title, fields)
}

/** Expanded 时场景与侧栏并排；其余档位在场景上叠加底部浮层。 */
@Composable
internal fun PreviewResponsiveLayout(
  tier: PreviewLayoutTier,
  modifier: Modifier = Modifier,
  scene: @Composable BoxScope.() -> Unit,
  bottomOverlay: @Composable BoxScope.() -> Unit,
  sidePanel: @Composable () -> Unit,
) {
  when (tier) {
    PreviewLayoutTier.Expanded -> {
      Row(
        modifier = modifier.fillMaxSize(),
      ) {
        // Weighted children of a Row are measured after unweighted ones, so the scene takes
        // whatever width the side panel leaves over.
        Box(
          modifier = Modifier
            .weight(1f)
            .fillMaxHeight(),
          contentAlignment = Alignment.TopStart,
          content = scene,
        )
        // In Expanded only sidePanel is composed and bottomOverlay is never called; the other
        // tiers do the reverse.
        sidePanel()
      }
    }

    PreviewLayoutTier.Medium,
    PreviewLayoutTier.Compact,
    -> {
      Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
      ) {
        scene()
        // Box stacks later children above earlier ones, so the overlay must come after the scene
        // to be drawn on top of it.
        bottomOverlay()
      }
    }
  }
}

/**
 * Fixed-width, full-height rail. The card above switches its content on `selected`, while the
 * boost notice depends only on `boosted` and appears in both states. The hint text below the card
 * is shown whether or not anything is selected.
 */
@Composable
internal fun PreviewInfoRail(
  boosted: Boolean,
  selected: Boolean,
  meta: String,
  pinned: Boolean,
  positionNote: String,
  onFocus: () -> Unit,
  onTogglePin: () -> Unit,
  onClear: () -> Unit,
  onStartCorrection: (() -> Unit)? = null,
  correctionLabel: String = "发起纠偏",
  onOpenHierarchy: (() -> Unit)? = null,
  modifier: Modifier = Modifier,
) {
  val railBackground = PreviewLayoutSpec.railBackground

  Column(
    modifier = modifier
      .width(PreviewLayoutSpec.infoRailWidth)
      .fillMaxHeight()
      .testTag("preview_info_rail")
      .background(railBackground)
      .drawBehind {
        // The stroke runs along x = 0 over the full height, giving a divider on the rail's left
        // edge. It is drawn before the padding, so it sits at the outer edge rather than inside
        // the padded area.
        drawLine(
          color = PreviewLayoutSpec.railDivider,
          start = Offset(0f, 0f),
          end = Offset(0f, size.height),
          strokeWidth = 1.dp.toPx(),
        )
      }
      .padding(PreviewLayoutSpec.infoRailPadding),
  ) {
    Card(
      modifier = Modifier
        .fillMaxWidth()
        .testTag("preview_info_card"),
      shape = RoundedCornerShape(PreviewLayoutSpec.railCardCorner),
      elevation = CardDefaults.cardElevation(defaultElevation = PreviewLayoutSpec.railCardElevation),
      colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
      // Only vertical padding is set here. Each child adds its own horizontal padding so the
      // action row can use infoRailActionInset instead of cardPadding.
      Column(
        modifier = Modifier.padding(vertical = PreviewLayoutSpec.cardPadding),
      ) {
        if (boosted) {
          PreviewInfoNotice(Modifier.padding(horizontal = PreviewLayoutSpec.cardPadding))
          Spacer(Modifier.height(PreviewLayoutSpec.actionGap))
        }
        if (selected) {
          // The hierarchy entry appears only when something is selected and the caller supplies a
          // handler.
          if (onOpenHierarchy != null) {
            PreviewHierarchyButton(
              onClick = onOpenHierarchy,
              modifier = Modifier.padding(horizontal = PreviewLayoutSpec.cardPadding),
            )
            Spacer(Modifier.height(PreviewLayoutSpec.actionGap))
          }
          PreviewMetaContent(meta = meta, modifier = Modifier.padding(horizontal = PreviewLayoutSpec.cardPadding))
          Spacer(Modifier.height(PreviewLayoutSpec.actionGap))
          PreviewActionRow(
            pinned = pinned,
            onFocus = onFocus,
            onTogglePin = onTogglePin,
            onClear = onClear,
            onStartCorrection = onStartCorrection,
            correctionLabel = correctionLabel,
            modifier = Modifier.padding(horizontal = PreviewLayoutSpec.infoRailActionInset),
          )
        } else {
          PreviewIdleInfoContent(
            positionNote = positionNote,
            modifier = Modifier.padding(horizontal = PreviewLayoutSpec.cardPadding),
          )
        }
      }
    }

    // weight(1f) gives this box all the rail height left under the card, and the hint is pinned to
    // its top center.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .weight(1f),
      contentAlignment = Alignment.TopCenter,
    ) {
      Text(
        text = "选择管段查看详情",
        modifier = Modifier.padding(top = PreviewLayoutSpec.railHintTopGap),
        color = PreviewLayoutSpec.railHintText,
        fontSize = 12.sp,
        textAlign = TextAlign.Center,
      )
    }
  }
}

@Composable
internal fun PreviewInfoNotice(modifier: Modifier = Modifier) {
  // The notice is limited to two lines with an ellipsis, so a narrow rail cannot grow it further.
  Text(
    text = "管线已放大显示（真实 DN95–DN400）",
    modifier = modifier
      .fillMaxWidth()
      .background(
        color = PreviewLayoutSpec.infoNoticeBackground,
        shape = RoundedCornerShape(PreviewLayoutSpec.noticeCorner),
      )
      .testTag("preview_boost_notice")
      .padding(horizontal = 12.dp, vertical = 10.dp),
    color = PreviewLayoutSpec.infoNoticeText,
    fontSize = 12.sp,
    lineHeight = 20.sp,
    maxLines = 2,
    overflow = TextOverflow.Ellipsis,
  )
}

@Composable
private fun PreviewIdleInfoContent(positionNote: String, modifier: Modifier = Modifier) {
  Column(modifier = modifier) {
    Text(
      text = "管段信息",
      color = MaterialTheme.colorScheme.onSurface,
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
      lineHeight = 20.sp,
    )
    Spacer(Modifier.height(8.dp))
    // Fixed instruction text; the caller-supplied positionNote follows it as a separate paragraph.
    Text(
      text = "点击三维视图中的管段查看属性。",
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 13.sp,
      lineHeight = 20.sp,
    )
    Spacer(Modifier.height(8.dp))
    Text(
      text = positionNote,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
      fontSize = 13.sp,
      lineHeight = 20.sp,
    )
  }
}

/** 打开层级视图的入口按钮。 */
@Composable
internal fun PreviewHierarchyButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
  // The full-width Row keeps the TextButton at its own width, aligned to the start, instead of
  // stretching across the card.
  Row(modifier = modifier.fillMaxWidth()) {
    TextButton(
      onClick = onClick,
      modifier = Modifier
        .height(48.dp)
        .testTag("preview_hierarchy_button"),
      contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
      Text(text = "管段/设备 层级", fontSize = 13.sp)
    }
  }
}

@Composable
internal fun PreviewMetaContent(meta: String, modifier: Modifier = Modifier) {
  // The meta is re-parsed on every recomposition of this function; the parse is cheap and has no
  // side effects.
  val parsed = parseSelectionMeta(meta)
  Column(modifier = modifier) {
    // A blank parsed title, for example from empty meta, falls back to "已选中".
    Text(
      text = parsed.title.ifBlank { "已选中" },
      color = MaterialTheme.colorScheme.onSurface,
      fontSize = 15.sp,
      fontWeight = FontWeight.SemiBold,
      lineHeight = 20.sp,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
    )
    // The spacer and list are emitted only when fields exist, so title-only meta leaves no
    // trailing gap.
    if (parsed.fields.isNotEmpty()) {
      Spacer(Modifier.height(8.dp))
      Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        parsed.fields.forEach { field -> PreviewMetaRow(field) }
      }
    }
  }
}

/** 单行属性：左标签、右值。 */
@Composable
private fun PreviewMetaRow(field: PreviewMetaField) {
  Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    // An empty label skips both the label text and the gap, so the value row uses the full width.
    if (field.label.isNotEmpty()) {
      Text(
        text = field.label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 13.sp,
        lineHeight = 20.sp,
      )
      Spacer(Modifier.width(PreviewLayoutSpec.actionGap))
    }
    // weight(1f) lets the value fill the space after the label and right-align, capped at two
    // lines. asNumeric is applied on top of bodyMedium before the size override.
    Text(
      text = field.value,
      modifier = Modifier.weight(1f),
      textAlign = TextAlign.End,
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
      style = MaterialTheme.typography.bodyMedium.asNumeric().copy(
        fontSize = 13.sp,
        lineHeight = 20.sp,
      ),
    )
  }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun PreviewActionRow(
  pinned: Boolean,
  onFocus: () -> Unit,
  onTogglePin: () -> Unit,
  onClear: () -> Unit,
  onStartCorrection: (() -> Unit)?,
  correctionLabel: String = "发起纠偏",
  modifier: Modifier = Modifier,
) {
  // The label shows the current pin state; actually flipping it is left to the caller through
  // onTogglePin.
  val pinLabel = if (pinned) "取消固定" else "固定"
  // FlowRow wraps the fixed-width buttons onto further lines when they exceed the rail width,
  // keeping the order focus, correction, pin, clear.
  FlowRow(
    modifier = modifier
      .fillMaxWidth()
      .testTag("preview_info_action_row"),
    horizontalArrangement = Arrangement.spacedBy(
      PreviewLayoutSpec.actionButtonGap,
      Alignment.Start,
    ),
    verticalArrangement = Arrangement.spacedBy(PreviewLayoutSpec.actionButtonGap),
  ) {
    PreviewActionButton(
      label = "聚焦",
      primary = true,
      onClick = onFocus,
      width = PreviewLayoutSpec.primaryActionWidth,
    )

    // The correction button exists only when a handler is given; its label is caller-configurable.
    if (onStartCorrection != null) {
      PreviewActionButton(
        label = correctionLabel,
        primary = false,
        onClick = onStartCorrection,
        width = PreviewLayoutSpec.secondaryActionWidth,
      )
    }

    PreviewActionButton(
      label = pinLabel,
      primary = false,
      onClick = onTogglePin,
      width = PreviewLayoutSpec.secondaryActionWidth,
    )

    PreviewActionButton(
      label = "清除",
      primary = false,
      onClick = onClear,
      width = PreviewLayoutSpec.secondaryActionWidth,
    )
  }
}

@Composable
internal fun PreviewActionButton(
  label: String,
  primary: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  width: Dp? = null,
) {
  val shape = RoundedCornerShape(PreviewLayoutSpec.actionCorner)
  val textStyle = MaterialTheme.typography.labelLarge.copy(
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium,
    lineHeight = 20.sp,
  )
  val contentPadding = PaddingValues(horizontal = PreviewLayoutSpec.actionPadding, vertical = 0.dp)
  // An explicit width fixes the button size. Without one, only a minimum width applies and the
  // label can widen the button. The caller's modifier comes first in the chain.
  val widthModifier = if (width != null) {
    modifier.width(width)
  } else {
    modifier.defaultMinSize(minWidth = PreviewLayoutSpec.actionMinWidth)
  }
  // The minimum height applies in both branches, so buttons with and without a fixed width share a
  // baseline height.
  val actionModifier = widthModifier.heightIn(min = PreviewLayoutSpec.actionHeight)

  // Primary uses a filled Button and otherwise an OutlinedButton. Shape, padding and text style
  // are identical, so mixed buttons line up in the FlowRow.
  if (primary) {
    Button(
      onClick = onClick,
      modifier = actionModifier,
      shape = shape,
      contentPadding = contentPadding,
    ) {
      // A single non-wrapping line means a label wider than a fixed button width is clipped rather
      // than pushing the button taller.
      Text(label, maxLines = 1, softWrap = false, style = textStyle)
    }
  } else {
    OutlinedButton(
      onClick = onClick,
      modifier = actionModifier,
      shape = shape,
      contentPadding = contentPadding,
    ) {
      Text(label, maxLines = 1, softWrap = false, style = textStyle)
    }
  }
}
