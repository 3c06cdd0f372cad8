/*
 * One page of Standard items, with the overall total and the limit and offset used.
 */
package com.galvevan.core.domain.entity

data class StandardPage(
    val total: Int,
    val limit: Int,
    val offset: Int,
    val items: List<Standard>,
)
