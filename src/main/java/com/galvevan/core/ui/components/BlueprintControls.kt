/*
 * Wraps Material 3 buttons, a text field and Text in fixed colors from BlueprintPalette and
 * corners from AppShapes, so a screen picks a look by passing an enum value instead of building
 * color sets. Each composable is stateless: callers own the text, enabled flag and click or change
 * callbacks, and the wrapper only forwards them into the Material component it picks.
 * BlueprintButton picks one of three Material button kinds from its variant. BlueprintChip draws
 * its own row from a tone-chosen triple of colors. MonoText reshapes whatever style it is given
 * before handing it to Text, and none of these hold state or need any call order.
 */
package com.galvevan.core.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galvevan.core.ui.theme.AppShapes
import com.galvevan.core.ui.theme.BlueprintPalette
import com.galvevan.core.ui.theme.asNumeric

// ────────────────────────────────────────────────────────────────────────────
// BlueprintControls.kt — Reusable Compose primitives for the blueprint chrome.
//
//   • BlueprintButton   — Primary / Secondary / Text / Danger with the
//                         paper/ink/blue/danger palette and `Control` shape.
//   • BlueprintChip     — Quiet label for categories and status.
//                         Four flavors (Accent / Warn / Ok / Ghost).
//   • BlueprintTextField — OutlinedTextField with the blue focus border
//                          and field corner baked in.
//   • MonoText          — convenience wrapper that applies `asNumeric` to the
//                         text style for digit runs.
// ────────────────────────────────────────────────────────────────────────────

/**
 * Quiet rounded-rect button. Use [BlueprintButtonVariant.Primary] for the
 * single most common action on a screen; pair with a
 * [BlueprintButtonVariant.Secondary] for the inverse.
 *
 * Corners are inherited from [AppShapes.control], so it visually
 * matches the [BlueprintTextField] next to it.
 */
@Composable
fun BlueprintButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    variant: BlueprintButtonVariant = BlueprintButtonVariant.Primary,
    enabled: Boolean = true,
) {
    // The label lambda is built once and passed as the content of whichever branch runs, so all
    // four variants show the same semibold text and a change here reaches every variant.
    val label: @Composable () -> Unit = {
        Text(text, fontWeight = FontWeight.SemiBold)
    }

    // Exactly one branch renders, and the when is exhaustive over the enum, so a new variant
    // without a branch will not compile. Every branch passes the caller's modifier, enabled flag
    // and AppShapes.control, which keeps corners and sizing alike across variants.
    when (variant) {
        // Only container and content colors are overridden, so disabled colors still come from
        // ButtonDefaults.
        BlueprintButtonVariant.Primary -> Button(
            onClick   = onClick,
            enabled   = enabled,
            modifier  = modifier,
            shape     = AppShapes.control,
            colors    = ButtonDefaults.buttonColors(
                containerColor = BlueprintPalette.blue,
                contentColor   = BlueprintPalette.white,
            ),
        ) { label() }

        // The border is a fixed 1dp outline-colored stroke that does not read enabled, so it looks
        // the same on a disabled button.
        BlueprintButtonVariant.Secondary -> OutlinedButton(
            onClick   = onClick,
            enabled   = enabled,
            modifier  = modifier,
            shape     = AppShapes.control,
            colors    = ButtonDefaults.outlinedButtonColors(
                containerColor = BlueprintPalette.card,
                contentColor   = BlueprintPalette.ink,
            ),
            border    = BorderStroke(
                width = 1.dp,
                color = BlueprintPalette.outline,
            ),
        ) { label() }

        // No container color is set, so the TextButton default background stays and only the blue
        // text shows.
        BlueprintButtonVariant.Text -> TextButton(
            onClick   = onClick,
            enabled   = enabled,
            modifier  = modifier,
            shape     = AppShapes.control,
            colors    = ButtonDefaults.textButtonColors(
                contentColor = BlueprintPalette.blue,
            ),
        ) { label() }

        // Same filled Button as Primary with only the container color changed, so a Danger button
        // lines up in size next to a Primary one.
        BlueprintButtonVariant.Danger -> Button(
            onClick   = onClick,
            enabled   = enabled,
            modifier  = modifier,
            shape     = AppShapes.control,
            colors    = ButtonDefaults.buttonColors(
                containerColor = BlueprintPalette.danger,
                contentColor   = BlueprintPalette.white,
            ),
        ) { label() }
    }
}

/**
 * Quiet label chip. Use sparingly — chips are for *categories*
 * and status, not for actions.
 */
@Composable
fun BlueprintChip(
    text: String,
    modifier: Modifier = Modifier,
    tone: BlueprintChipTone = BlueprintChipTone.Accent,
    /** When true, renders a tinted dot to the left of the label (status chip). */
    dot: Boolean = false,
) {
    // The Triple is destructured in background, border, foreground order; for Warn, bg is amberBg,
    // border is amberBorder and fg is amberInk. All three are colors, so swapping two positions in
    // a row would compile and quietly move a color between fill, outline and text.
    val (bg, border, fg) = when (tone) {
        BlueprintChipTone.Accent -> Triple(BlueprintPalette.blue050, BlueprintPalette.blue200, BlueprintPalette.blueDeep)
        BlueprintChipTone.Warn   -> Triple(BlueprintPalette.amberBg, BlueprintPalette.amberBorder, BlueprintPalette.amberInk)
        BlueprintChipTone.Ok     -> Triple(BlueprintPalette.greenBg, BlueprintPalette.greenBorder, BlueprintPalette.greenInk)
        BlueprintChipTone.Ghost  -> Triple(BlueprintPalette.paper2, BlueprintPalette.outline, BlueprintPalette.ink2)
    }
    // Modifier order matters here. clip runs before background so the fill is cut to the micro
    // shape, and the border is drawn on that same shape. padding comes last so the label spacing
    // sits inside the border and fill.
    Row(
        modifier = modifier
            .clip(AppShapes.micro)
            .background(bg)
            .border(1.dp, border, AppShapes.micro)
            .padding(horizontal = 9.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The dot reuses fg, so it always matches the label color of the chosen tone. The 6dp
        // spacedBy gap only appears when the dot is present, because a lone Text has no neighbor
        // to space from.
        if (dot) {
            Spacer(
                modifier = Modifier
                    .size(6.dp)
                    .clip(CircleShape)
                    .background(fg),
            )
        }
        // labelMedium supplies size and line height, while fontWeight and color override the
        // weight and theme color with SemiBold and the tone foreground.
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = fg,
        )
    }
}

/**
 * Blueprint-styled text field. OutlinedTextField with explicit min-height so
 * it doesn't collapse on short labels and the focus border uses the
 * blue ring rather than the M3 default primary tint.
 *
 * Pass [placeholder] to show hint text inside the empty field.
 */
@Composable
fun BlueprintTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    singleLine: Boolean = true,
    enabled: Boolean = true,
) {
    // A null placeholder stays null, so no placeholder slot is passed; a non-null one is wrapped
    // in a Text lambda. The 48dp minimum height is appended after the caller's modifier, and the
    // label and container colors are pinned for both focus states.
    OutlinedTextField(
        value         = value,
        onValueChange = onValueChange,
        enabled       = enabled,
        singleLine    = singleLine,
        label         = { Text(label) },
        placeholder   = placeholder?.let { { Text(it) } },
        shape         = AppShapes.control,
        modifier      = modifier.defaultMinSize(minHeight = 48.dp),
        colors        = OutlinedTextFieldDefaults.colors(
            focusedContainerColor   = BlueprintPalette.card,
            unfocusedContainerColor = BlueprintPalette.card,
            cursorColor             = BlueprintPalette.blue,
            focusedBorderColor      = BlueprintPalette.blue,
            unfocusedBorderColor    = BlueprintPalette.outlineVariant,
            focusedLabelColor       = BlueprintPalette.blue,
            unfocusedLabelColor     = BlueprintPalette.ink3,
        ),
    )
}

/**
 * Convenience: a Text pre-styled with [asNumeric] for numbers, timestamps, and
 * other digit runs. Optional [color] override + [weight] override.
 */
@Composable
fun MonoText(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodyMedium,
    color: Color = MaterialTheme.colorScheme.onSurface,
    weight: FontWeight? = null,
) {
    // asNumeric is applied to whatever style arrives, including one the caller passes, so callers
    // give a plain style and never call asNumeric themselves. A null weight leaves the style's own
    // font weight in place.
    Text(
        text = text,
        modifier = modifier,
        style = style.asNumeric(),
        color = color,
        fontWeight = weight,
    )
}
