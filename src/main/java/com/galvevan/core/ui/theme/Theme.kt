/*
 * Builds the app's Material3 theme by passing MaterialTheme a light color scheme built from
 * BlueprintPalette, the AppMaterialShapes set and the shared typography, and MaterialTheme
 * provides them to every composable inside content. Only a light scheme exists, so the system dark
 * setting never changes these colors. Three surface container tiers reuse Card, so components on
 * those tiers match plain surfaces.
 */
package com.galvevan.core.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

// Blueprint 팔레트를 Material3 색 역할에 매핑한 라이트 색 구성.
// scrim, surfaceBright, surfaceDim은 Material 기본값을 쓴다.
private val BlueprintLightColorScheme =
  lightColorScheme(
    primary = BlueprintPalette.Blue,
    onPrimary = BlueprintPalette.White,
    primaryContainer = BlueprintPalette.Blue050,
    onPrimaryContainer = BlueprintPalette.BlueDeep,
    inversePrimary = BlueprintPalette.Blue200,
    secondary = BlueprintPalette.BlueDeep,
    onSecondary = BlueprintPalette.White,
    secondaryContainer = BlueprintPalette.Blue100,
    onSecondaryContainer = BlueprintPalette.BlueDeep,
    tertiary = BlueprintPalette.AmberInk,
    onTertiary = BlueprintPalette.White,
    tertiaryContainer = BlueprintPalette.AmberBg,
    onTertiaryContainer = BlueprintPalette.AmberInk,
    background = BlueprintPalette.Paper,
    onBackground = BlueprintPalette.Ink,
    surface = BlueprintPalette.Card,
    onSurface = BlueprintPalette.Ink,
    surfaceVariant = BlueprintPalette.Paper2,
    onSurfaceVariant = BlueprintPalette.Ink2,
    surfaceTint = BlueprintPalette.Blue,
    inverseSurface = BlueprintPalette.Ink,
    inverseOnSurface = BlueprintPalette.Paper,
    error = BlueprintPalette.Danger,
    onError = BlueprintPalette.White,
    errorContainer = BlueprintPalette.DangerBg,
    onErrorContainer = BlueprintPalette.Danger,
    outline = BlueprintPalette.Outline,
    outlineVariant = BlueprintPalette.OutlineVariant,
    surfaceContainerLowest = BlueprintPalette.Card,
    surfaceContainerLow = BlueprintPalette.Card,
    surfaceContainer = BlueprintPalette.CardTint,
    surfaceContainerHigh = BlueprintPalette.Paper,
    surfaceContainerHighest = BlueprintPalette.Card,
  )

/**
 * Wrap each screen root in this, because components read colors, shapes and type through
 * MaterialTheme, and UI outside it falls back to Material defaults.
 */
@Composable
fun GalveVanTheme(content: @Composable () -> Unit) {
	// The scheme is a file-level value built once, so each recomposition reuses the same object
	// instead of rebuilding the colors.
	MaterialTheme(
		colorScheme = BlueprintLightColorScheme,
		shapes = AppMaterialShapes,
		typography = AppTypographyDefaults.typography,
		content = content,
	)
}
