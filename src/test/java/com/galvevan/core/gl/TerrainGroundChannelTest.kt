/*
 * Checks TerrainGroundChannel under a test dispatcher. A load fails while the loader has no JSON,
 * then succeeds after retry once JSON is available. Ground height is then sampled through a
 * SceneGeoFrame whose origin is the grid centre.
 */
package com.galvevan.core.gl

import com.galvevan.core.domain.geo.DefaultGeoBridge
import com.galvevan.core.map.SceneGeoFrame
import java.io.InputStream
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.CoroutineScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TerrainGroundChannelTest {
    /**
     * json is mutable, so the same loader instance can fail first and succeed on retry. There is
     * no texture.
     */
    private class Loader(var json: String?) : TerrainAssetLoader {
        override fun openElevationJson(): InputStream? = json?.byteInputStream()
        override fun openTexturePng(): InputStream? = null
    }

    /**
     * A 2×2 grid spans 0.01° in each direction, with elevations from 100 to 130 m.
     */
    private val json = """{"terrain":{"width":2,"height":2,"south":35.0,"north":35.01,"west":109.0,"east":109.01,
        "elevations":[[100.0,110.0],[120.0,130.0]]}}"""

    @Test
    fun loadsTheElevationGridAndSamplesGroundHeightThroughTheFrame() {
        // Queued coroutines run only when advanceUntilIdle is called, so each load finishes at a
        // known point.
        val dispatcher = StandardTestDispatcher()
        val channel = TerrainGroundChannel({}, CoroutineScope(dispatcher))
        val bridge = DefaultGeoBridge()
        // The scene origin is the grid's centre, 35.005 / 109.005.
        val frame = SceneGeoFrame.offsetMeters(bridge, 35.005, 109.005)
        channel.setFrame(frame)

        val loader = Loader(null)
        // A null JSON stream makes the load fail and leaves the channel without content.
        channel.setLoader(loader)
        dispatcher.scheduler.advanceUntilIdle()
        assertTrue(channel.state.value.failed)
        assertFalse(channel.hasContent())

        loader.json = json
        // retry reloads through the same loader, which now returns the JSON.
        channel.retry()
        dispatcher.scheduler.advanceUntilIdle()
        assertTrue(channel.hasContent())
        val (x, z) = frame.wgs84ToScene(35.005, 109.005)!!
        // The cell centre is the mean of its four corners.
        assertEquals(115.0, channel.groundYAtScene(x, z)!!, 0.05)
        // A point 10 km east of the grid has no ground height.
        assertNull(channel.groundYAtScene(x + 10_000.0, z))
    }
}
