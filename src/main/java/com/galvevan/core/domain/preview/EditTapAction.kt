/*
 * Lists three tap outcomes: select a handle, insert a point, or ignore.
 */
package com.galvevan.core.domain.preview

enum class EditTapAction {
    SELECT_HANDLE,
    INSERT_POINT,
    IGNORE,
}
