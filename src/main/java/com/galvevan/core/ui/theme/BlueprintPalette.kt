/*
 * Holds the fixed color tokens for the app. BlueprintLightColorScheme maps most of them onto
 * Material3 roles, so changing a value here recolors every themed component that reads that role.
 */
package com.galvevan.core.ui.theme

import androidx.compose.ui.graphics.Color

// Blueprint 팔레트의 역할별 색 토큰(ARGB).
object BlueprintPalette {
	/**
	 * paper backs the background and inverseOnSurface roles, and paper2 backs surfaceVariant.
	 */
	val paper = Color(0xFFF5F7FA)
	val paper2 = Color(0xFFEDF1F7)
	val card = Color(0xFFFFFFFF)
	val cardTint = Color(0xFFFBFCFE)
	val lineSoft = Color(0xFFEEF2F7)
	val blue = Color(0xFF1D4ED8)
	val blueDeep = Color(0xFF1E40AF)
	val blue050 = Color(0xFFEEF4FE)
	val blue100 = Color(0xFFDDE9FD)
	val blue200 = Color(0xFFC6D8FA)
	/**
	 * The scheme uses only amberInk and amberBg from this family, for the tertiary,
	 * onTertiaryContainer and tertiaryContainer roles.
	 */
	val amber = Color(0xFFD97706)
	val amberInk = Color(0xFF92400E)
	val amberBg = Color(0xFFFDF6EC)
	val amberBorder = Color(0xFFF0DCB4)
	val green = Color(0xFF059669)
	val greenInk = Color(0xFF047857)
	val greenBg = Color(0xFFE7F7F0)
	val greenBorder = Color(0xFFBFE7D6)
	val danger = Color(0xFFB91C1C)
	val dangerBg = Color(0xFFFDECEC)
	val dangerBorder = Color(0xFFF5C2C2)
	/**
	 * ink is the text color on background, surface and inverseSurface, and ink2 serves
	 * onSurfaceVariant.
	 */
	val ink = Color(0xFF0F172A)
	val ink2 = Color(0xFF475569)
	val ink3 = Color(0xFF5B6A7D)
	val ink4 = Color(0xFF94A3B8)
	val outline = Color(0xFFDBE3EE)
	val outlineVariant = Color(0xFFCBD5E1)
	val white = Color(0xFFFFFFFF)
}
