/*
 * The top bar's overflow ("更多") button with its drop-down of menu items. Open state belongs to
 * the caller; choosing an item closes the menu and runs the item's action.
 */
package com.galvevan.feature.pipeline

import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 「更多」菜单中的一项。 */
data class TopBarMenuItem(val text: String, val onClick: () -> Unit)

@Composable
fun TopBarOverflowMenu(
    expanded: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    items: List<TopBarMenuItem>,
) {
    if (items.isEmpty()) return
    Box {
        IconButton(onClick = { onExpandedChange(true) }) { Icon(Icons.Filled.MoreVert, contentDescription = "更多") }
        DropdownMenu(expanded = expanded, onDismissRequest = { onExpandedChange(false) }) {
            items.forEach { item ->
                DropdownMenuItem(
                    text = { Text(item.text) },
                    onClick = {
                        onExpandedChange(false)
                        item.onClick()
                    },
                )
            }
        }
    }
}
