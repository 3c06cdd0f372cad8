/*
 * Top-level modeling helpers under the JVM class name given here: an endpoint mapping, and a sort
 * where false zeroLength precedes true, with ties ordered by name.
 */
@file:JvmName("ModelingViewModelKt")

package com.galvevan.feature.modeling

import com.galvevan.core.domain.modeling.EndpointRef

/** Maps the UI-facing [Endpoint] onto the domain [EndpointRef]. */
fun Endpoint.toRef(): EndpointRef = when (this) {
    // This when is an expression with no else, so every Endpoint value needs a branch.
    Endpoint.START -> EndpointRef.START
    Endpoint.END -> EndpointRef.END
}

/**
 * Sorts [options]: segments that are not zero-length come first,
 * then by [SegmentOption.name].
 */
fun sortSegmentOptions(options: List<SegmentOption>): List<SegmentOption> =
    options.sortedWith(
        compareBy<SegmentOption> { it.zeroLength }
            .thenBy { it.name },
    )
