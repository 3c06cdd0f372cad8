package com.galvevan.core.domain.navigation

/** 无路线结果（原因 + 可选说明）。 */
data class NoRoute(val reason: NoRouteReason, val detail: String = "") : RouteResult
