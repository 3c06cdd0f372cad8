/*
 * Shows the item's label as single-line Material 3 Text. A label too long for the space is cut off
 * and ends with an ellipsis.
 */
package com.galvevan.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

internal class AppIndexBottomBarLabel(private val item: AppIndexItem) {
    @Composable
    operator fun invoke() {
        Text(
            text = item.label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
