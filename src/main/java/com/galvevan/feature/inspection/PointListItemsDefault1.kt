/*
 * Maps every inspection row to null, ignoring the row, as a function yielding no per-row value.
 */
package com.galvevan.feature.inspection

internal object PointListItemsDefault1 : kotlin.jvm.functions.Function1<com.galvevan.feature.inspection.InspectionViewModel.Row, kotlin.Nothing?> {
    override operator fun invoke(it: com.galvevan.feature.inspection.InspectionViewModel.Row): kotlin.Nothing? {
        return null
    }
}
