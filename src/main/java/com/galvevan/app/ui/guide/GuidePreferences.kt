/*
 * Where the guide keeps which pages were already seen and whether guides start on their own.
 */
package com.galvevan.app.ui.guide

/** 引导的「已看」记录与自动播放开关。 */
interface GuidePreferences {
    fun isPageSeen(pageId: String): Boolean
    fun markPageSeen(pageId: String)
    fun resetPageSeen(pageId: String)
    fun resetAllSeen()
    fun isAutoGuideEnabled(): Boolean
    fun setAutoGuideEnabled(enabled: Boolean)
}
