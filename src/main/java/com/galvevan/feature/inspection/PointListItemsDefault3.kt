/*
 * Turns a per-row contentType function into a per-index one; invoke looks up items[index] and
 * returns its content type, throwing for out-of-range indexes.
 */
package com.galvevan.feature.inspection

internal class PointListItemsDefault3(
    private val contentType: (com.galvevan.feature.inspection.InspectionViewModel.Row) -> kotlin.Any?,
    private val items: kotlin.collections.List<com.galvevan.feature.inspection.InspectionViewModel.Row>
) : kotlin.jvm.functions.Function1<kotlin.Int, kotlin.Any?> {
    override operator fun invoke(index: kotlin.Int): kotlin.Any? {
        return contentType(items[index])
    }
}
