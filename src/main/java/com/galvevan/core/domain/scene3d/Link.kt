/*
 * Immutable record pairing a LinkKind with a name and the referenced itemId.
 */
package com.galvevan.core.domain.scene3d

data class Link(val kind: LinkKind, val name: String, val itemId: String)
