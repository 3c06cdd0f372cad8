/*
 * Holds the fixed color tokens for the app. BlueprintLightColorScheme maps most of them onto
 * Material3 roles, so changing a value here recolors every themed component that reads that role.
 */
package com.galvevan.core.ui.theme

import androidx.compose.ui.graphics.Color

// Blueprint 팔레트의 역할별 색 토큰(ARGB).
object BlueprintPalette {
	/**
	 * Paper backs the background and inverseOnSurface roles, and Paper2 backs surfaceVariant.
	 */
	val Paper = Color(0xFFF5F7FA)
	val Paper2 = Color(0xFFEDF1F7)
	val Card = Color(0xFFFFFFFF)
	val CardTint = Color(0xFFFBFCFE)
	val LineSoft = Color(0xFFEEF2F7)
	val Blue = Color(0xFF1D4ED8)
	val BlueDeep = Color(0xFF1E40AF)
	val Blue050 = Color(0xFFEEF4FE)
	val Blue100 = Color(0xFFDDE9FD)
	val Blue200 = Color(0xFFC6D8FA)
	/**
	 * The scheme uses only AmberInk and AmberBg from this family, for the tertiary,
	 * onTertiaryContainer and tertiaryContainer roles.
	 */
	val Amber = Color(0xFFD97706)
	val AmberInk = Color(0xFF92400E)
	val AmberBg = Color(0xFFFDF6EC)
	val AmberBorder = Color(0xFFF0DCB4)
	val Green = Color(0xFF059669)
	val GreenInk = Color(0xFF047857)
	val GreenBg = Color(0xFFE7F7F0)
	val GreenBorder = Color(0xFFBFE7D6)
	val Danger = Color(0xFFB91C1C)
	val DangerBg = Color(0xFFFDECEC)
	val DangerBorder = Color(0xFFF5C2C2)
	/**
	 * Ink is the text color on background, surface and inverseSurface, and Ink2 serves
	 * onSurfaceVariant.
	 */
	val Ink = Color(0xFF0F172A)
	val Ink2 = Color(0xFF475569)
	val Ink3 = Color(0xFF5B6A7D)
	val Ink4 = Color(0xFF94A3B8)
	val Outline = Color(0xFFDBE3EE)
	val OutlineVariant = Color(0xFFCBD5E1)
	val White = Color(0xFFFFFFFF)
}
