/*
 * Turns a per-row key function into a per-index one; invoke looks up items[index] and returns
 * key's result, throwing for out-of-range indexes.
 */
package com.galvevan.feature.inspection

internal class PointListItemsDefault2(
    private val key: (com.galvevan.feature.inspection.InspectionViewModel.Row) -> kotlin.Any?,
    private val items: kotlin.collections.List<com.galvevan.feature.inspection.InspectionViewModel.Row>
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    override operator fun invoke(index: kotlin.Int): kotlin.Any? {
        return key(items[index])
    }
}
