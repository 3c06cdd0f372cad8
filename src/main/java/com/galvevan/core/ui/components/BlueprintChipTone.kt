package com.galvevan.core.ui.components

/** 标签色调变体。 */
enum class BlueprintChipTone { Accent, Warn, Ok, Ghost }
