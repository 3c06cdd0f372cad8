package com.galvevan.core.ui.components

/** 按钮变体。 */
enum class BlueprintButtonVariant { Primary, Secondary, Text, Danger }
