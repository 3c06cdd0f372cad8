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
    primary = BlueprintPalette.blue,
    onPrimary = BlueprintPalette.white,
    primaryContainer = BlueprintPalette.blue050,
    onPrimaryContainer = BlueprintPalette.blueDeep,
    inversePrimary = BlueprintPalette.blue200,
    secondary = BlueprintPalette.blueDeep,
    onSecondary = BlueprintPalette.white,
    secondaryContainer = BlueprintPalette.blue100,
    onSecondaryContainer = BlueprintPalette.blueDeep,
    tertiary = BlueprintPalette.amberInk,
    onTertiary = BlueprintPalette.white,
    tertiaryContainer = BlueprintPalette.amberBg,
    onTertiaryContainer = BlueprintPalette.amberInk,
    background = BlueprintPalette.paper,
    onBackground = BlueprintPalette.ink,
    surface = BlueprintPalette.card,
    onSurface = BlueprintPalette.ink,
    surfaceVariant = BlueprintPalette.paper2,
    onSurfaceVariant = BlueprintPalette.ink2,
    surfaceTint = BlueprintPalette.blue,
    inverseSurface = BlueprintPalette.ink,
    inverseOnSurface = BlueprintPalette.paper,
    error = BlueprintPalette.danger,
    onError = BlueprintPalette.white,
    errorContainer = BlueprintPalette.dangerBg,
    onErrorContainer = BlueprintPalette.danger,
    outline = BlueprintPalette.outline,
    outlineVariant = BlueprintPalette.outlineVariant,
    surfaceContainerLowest = BlueprintPalette.card,
    surfaceContainerLow = BlueprintPalette.card,
    surfaceContainer = BlueprintPalette.cardTint,
    surfaceContainerHigh = BlueprintPalette.paper,
    surfaceContainerHighest = BlueprintPalette.card,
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
