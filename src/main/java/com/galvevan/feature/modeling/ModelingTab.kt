/*
 * Modeling tabs, each carrying a display label string.
 */
package com.galvevan.feature.modeling

enum class ModelingTab(val label: String) {
    ENDPOINTS("端点"),
    VERTICES("插点"),
    VALIDATE("校验"),
    CHANGES("变更"),
    ATTRIBUTES("属性"),
}
