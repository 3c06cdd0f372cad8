package com.galvevan.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.galvevan.testing.screenText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the launcher activity under the real Application, manifest, resources and assets.
 * Writes what the first screen shows to target/start/screen.txt and target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnHomeWithTheSeededSegments() {
        compose.waitUntil(30_000) { "3 段" in compose.screenText() }
        val out = File("target/start").apply { mkdirs() }
        File(out, "screen.txt").writeText(compose.screenText())
        val content = compose.activity.findViewById<View>(android.R.id.content)!!
        val bitmap = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        content.draw(Canvas(bitmap))
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(compose.screenText(), "首页" in compose.screenText() && "标准检索" in compose.screenText())
    }
}
