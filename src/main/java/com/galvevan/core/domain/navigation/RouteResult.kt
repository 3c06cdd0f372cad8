package com.galvevan.core.domain.navigation

/** 规划结果：成功路径或无法规划。 */
sealed interface RouteResult
