/*
 * Draws the item's icon vector as a Material 3 Icon with no content description.
 */
package com.galvevan.app.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal class AppIndexBottomBarIcon(private val item: AppIndexItem) {
    @Composable
    operator fun invoke() {
        Icon(
            imageVector = item.icon,
            contentDescription = null
        )
    }
}
