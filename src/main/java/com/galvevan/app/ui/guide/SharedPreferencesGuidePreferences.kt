/*
 * Stores, in a private preferences file, the set of guide pages already seen and whether guides
 * start on their own. Each change copies the stored set, edits the copy and writes it back with
 * apply().
 */
package com.galvevan.app.ui.guide

import android.content.Context
import android.content.SharedPreferences

/** SharedPreferences-backed [GuidePreferences]. */
public class SharedPreferencesGuidePreferences(context: Context): GuidePreferences {
    private val prefs: SharedPreferences = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * With no stored set, a true legacy Home flag gives {home}. The first mark or reset then
     * writes a real set that overrides the flag.
     */
    private fun seenSnapshot(): MutableSet<String> =
        prefs.getStringSet(KEY_SEEN_PAGES, null)?.toMutableSet() ?: run {
            // Fall back to the legacy Home-only flag.
            val migrated = mutableSetOf<String>()
            if (prefs.getBoolean(KEY_LEGACY_HOME_SEEN, false)) {
                migrated += "home"
            }
            migrated
        }

    override fun isPageSeen(pageId: String): Boolean = pageId in seenSnapshot()

    override fun markPageSeen(pageId: String) {
        val next = seenSnapshot().apply { add(pageId) }
        prefs.edit().putStringSet(KEY_SEEN_PAGES, next).apply()
    }

    override fun resetPageSeen(pageId: String) {
        val next = seenSnapshot().apply { remove(pageId) }
        prefs.edit().putStringSet(KEY_SEEN_PAGES, next).apply()
    }

    /**
     * Both keys are removed, so the legacy flag cannot bring Home back as seen.
     */
    override fun resetAllSeen() {
        prefs.edit()
            .remove(KEY_SEEN_PAGES)
            .remove(KEY_LEGACY_HOME_SEEN)
            .apply()
    }

    /**
     * Defaults to true when the value was never written.
     */
    override fun isAutoGuideEnabled(): Boolean = prefs.getBoolean(KEY_AUTO_ENABLED, true)

    override fun setAutoGuideEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_ENABLED, enabled).apply()
    }
    private companion object {
    const val PREFS_NAME: String = "guide_prefs"

    const val KEY_SEEN_PAGES: String = "seen_pages"

    const val KEY_LEGACY_HOME_SEEN: String = "home_seen"

    const val KEY_AUTO_ENABLED: String = "auto_enabled"
  }
}
