/*
 * Named layout patterns that the trench preview's demo routes can use.
 */
package com.galvevan.core.domain.preview

/** Demo-route layout patterns for the trench preview. */
enum class TrenchDemoPattern {
    PARALLEL,

    STACKED,

    MIXED,
}
