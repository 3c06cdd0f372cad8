/*
 * Keeps seen page ids in a set and the auto-guide flag in a field, so state lasts only as long as
 * this instance.
 */
package com.galvevan.app.ui.guide

/**
 * [GuidePreferences] 的内存实现，状态不做持久化。
 */
class InMemoryGuidePreferences(
    homeGuideSeen: Boolean = false,
    autoGuideEnabled: Boolean = true,
) : GuidePreferences {
    private val seen = mutableSetOf<String>()
    private var auto = autoGuideEnabled

    init {
        // homeGuideSeen is stored as the page id "home", so isPageSeen("home") returns true until
        // it is reset.
        if (homeGuideSeen) seen += "home"
    }

    override fun isPageSeen(pageId: String): Boolean = pageId in seen
    override fun markPageSeen(pageId: String) { seen += pageId }
    override fun resetPageSeen(pageId: String) { seen -= pageId }
    override fun resetAllSeen() { seen.clear() }

    override fun isAutoGuideEnabled(): Boolean = auto
    override fun setAutoGuideEnabled(enabled: Boolean) { auto = enabled }
}
