/*
 * Orders area options in ascending order of name using compareValues. Equal names compare as 0.
 */
package com.galvevan.feature.pipeline.preview

private class AreaOptionNameComparator : Comparator<PreviewViewModel.AreaOption> {
    override fun compare(a: PreviewViewModel.AreaOption, b: PreviewViewModel.AreaOption): Int = compareValues(a.name, b.name)
}
