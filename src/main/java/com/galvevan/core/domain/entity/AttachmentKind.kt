/*
 * Lists the media kinds an attachment may hold, encoded by constant name.
 */
package com.galvevan.core.domain.entity

import kotlinx.serialization.Serializable

@Serializable
enum class AttachmentKind { PHOTO, VIDEO, AUDIO, RECORDING }
