/*
 * Two possible kinds for Link.kind: either SEGMENT or NODE, nothing else.
 */
package com.galvevan.core.domain.scene3d

enum class LinkKind { SEGMENT, NODE }
