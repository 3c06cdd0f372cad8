package com.galvevan.testing

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Idles the main looper, then finds the first merged semantics node, on this activity's screen or
 * in its latest dialog, whose text contains [text]. (Compose's test rule is left out: it fails the
 * next test on a view model's refresh that outlives the test before.)
 */
fun Activity.node(text: String): SemanticsNode {
    shadowOf(Looper.getMainLooper()).idle()
    fun root(v: View): RootForTest? = v as? RootForTest
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }
    fun SemanticsNode.tree(): List<SemanticsNode> = listOf(this) + children.flatMap { it.tree() }
    return listOfNotNull(window, ShadowDialog.getLatestDialog()?.window).mapNotNull { root(it.decorView) }
        .flatMap { it.semanticsOwner.rootSemanticsNode.tree() }
        .first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { text in it.text } }
}

fun SemanticsNode.click() = config[SemanticsActions.OnClick].action!!()

fun SemanticsNode.type(text: String) = config[SemanticsActions.SetText].action!!(AnnotatedString(text))

/** Every text on the screen, one a line, from the unmerged semantics tree. */
fun SemanticsNodeInteractionsProvider.screenText(): String = buildString {
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { appendLine(it.text) }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
}

/** Presses back through the activity's dispatcher, as the system back does, and waits for idle. */
fun <A : ComponentActivity> AndroidComposeTestRule<ActivityScenarioRule<A>, A>.back() {
    activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Registers the compose rule's host activity, which the app's manifest does not declare, before [compose] starts it. */
fun withHostActivity(compose: TestRule): RuleChain = RuleChain.outerRule(object : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}).around(compose)
