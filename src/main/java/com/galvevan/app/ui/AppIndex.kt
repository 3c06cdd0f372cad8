/*
 * The app index: the top-level destinations shown in the bottom bar on narrow screens and in the
 * side rail on wide ones. Selecting one calls back with its route.
 */
package com.galvevan.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.Composable

private val appIndexItems = listOf(
    AppIndexItem("home", "首页", Icons.Filled.Home),
    AppIndexItem("searchpreview", "搜索预览", Icons.Filled.Search),
    AppIndexItem("inspectionwork", "巡检作业", Icons.Filled.Warning),
    AppIndexItem("settings", "设置", Icons.Filled.Settings),
)

internal fun isAppIndexRoute(route: String?): Boolean = appIndexItems.any { it.route == route }

@Composable
internal fun AppIndexBottomBar(currentRoute: String?, onSelect: (String) -> Unit) {
    NavigationBar {
        appIndexItems.forEach { item ->
            NavigationBarItem(
                selected = item.route == currentRoute,
                onClick = { onSelect(item.route) },
                icon = { AppIndexBottomBarIcon(item)() },
                label = { AppIndexBottomBarLabel(item)() },
            )
        }
    }
}

@Composable
internal fun AppIndexRail(currentRoute: String?, onSelectAppIndex: (String) -> Unit) {
    NavigationRail {
        appIndexItems.forEach { item ->
            NavigationRailItem(
                selected = item.route == currentRoute,
                onClick = { onSelectAppIndex(item.route) },
                icon = { AppIndexBottomBarIcon(item)() },
                label = { AppIndexBottomBarLabel(item)() },
            )
        }
    }
}
