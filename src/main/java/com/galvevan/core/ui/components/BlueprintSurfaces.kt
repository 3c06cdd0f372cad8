/*
 * The blueprint surfaces: a white card with a thin outline that stacks its content in a column,
 * and a top bar with an optional "返回" text button, a title and a trailing action row. Both are
 * stateless; callers own the content, the back callback and the actions.
 */
package com.galvevan.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.BlueprintPalette

/** 图纸卡片：白底、细描边、大圆角，内容纵向排列。 */
@Composable
fun BlueprintCard(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier = modifier
            .clip(AppShapes.large)
            .background(BlueprintPalette.card)
            .border(1.dp, BlueprintPalette.outline, AppShapes.large)
            .padding(contentPadding),
        content = content,
    )
}

/** 页面顶栏：[onBack] 非空时左侧显示「返回」，中间标题，右侧 [actions]。 */
@Composable
fun BlueprintTopBar(
    title: String,
    modifier: Modifier = Modifier,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = ComposableSingletonsBlueprintSurfaces1.lambda1,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(BlueprintPalette.card)
            .heightIn(min = 56.dp)
            .padding(horizontal = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            TextButton(onClick = onBack, content = ComposableSingletonsBlueprintSurfaces2.lambda2)
        }
        Text(
            text = title,
            modifier = Modifier.weight(1f).padding(horizontal = 8.dp),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = BlueprintPalette.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        actions()
    }
}
