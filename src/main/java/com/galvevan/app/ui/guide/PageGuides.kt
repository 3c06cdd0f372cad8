/*
 * Gathers the guide page ids and step keys, Home's steps first and then each GuidePage's in
 * declaration order, and reports keys declared more than once.
 */
package com.galvevan.app.ui.guide

/** Ids of every page that participates in Page Guides. */
public fun allGuidePageIds(): List<String> =
    listOf("home") + GuidePage.entries.map { it.id }

/** Keys of every step in Home + all sub-pages. */
public fun allGuideKeys(): List<String> {
    val home = HomeGuideStep.entries.map { it.key }
    val subPages = GuidePage.entries.flatMap { page -> page.steps.map { it.key } }
    // A single combined list also catches keys reused across pages. For example, [a, b, a] counts
    // a twice and yields [a].
    return home + subPages
}

/** Any guide keys declared more than once. */
public fun duplicateGuideKeys(): List<String> =
    allGuideKeys()
        .groupingBy { it }
        .eachCount()
        .filterValues { it > 1 }
        .keys
        .sorted()
