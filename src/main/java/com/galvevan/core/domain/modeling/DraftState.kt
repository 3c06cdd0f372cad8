/*
 * Four draft states; transitions between them are not enforced here.
 */
package com.galvevan.core.domain.modeling

enum class DraftState {
    EDITING,
    VALIDATED,
    SAVED,
    DISCARDED
}
