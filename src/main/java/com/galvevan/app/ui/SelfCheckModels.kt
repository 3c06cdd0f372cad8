/*
 * Picks a follow-up for a check item. PASS is tested first, so a passing arcore item still gets
 * null. Other items need non-blank action text.
 */
package com.galvevan.app.ui

fun resolveSelfCheckAction(item: CheckItem): SelfCheckAction? = when {
    item.status == CheckStatus.PASS -> null
    item.id == "arcore" -> SelfCheckAction.AR_CORE_GUIDANCE
    item.id == "camera" -> SelfCheckAction.APP_SETTINGS
    !item.action.isNullOrBlank() -> SelfCheckAction.INSTRUCTIONS
    else -> null
}
