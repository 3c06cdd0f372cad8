/*
 * Tests DefaultVersionFeedRepository against a JDK HttpServer that serves one fixed feed at
 * /version.json. Decoding tolerates an unknown field, a path with no handler yields NetworkError,
 * and a non-HTTP scheme yields InvalidConfig.
 */
package com.galvevan.core.data.version

import android.app.Application
import com.galvevan.core.common.Outcome
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Robolectric, because the failing fetch throws through a coroutine: on the plain JVM that makes
// kotlinx.coroutines load android.os.Build outside the sandbox and breaks later Robolectric tests.
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DefaultVersionFeedRepositoryTest {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/version.json") { ex ->
            val bytes = """{"version":"1.2.0","versionCode":120,"apkUrl":"http://x/app.apk","new":true}""".toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    /**
     * fetch() with no argument uses this configured endpoint; fetch(url) overrides it for a single
     * call.
     */
    private val repo = DefaultVersionFeedRepository(VersionFeedConfig(endpointUrl = "$base/version.json"))

    @After fun stop() = server.stop(0)

    @Test
    fun fetchesAndDecodesTheFeed() {
        val feed = (runBlocking { repo.fetch() } as Outcome.Ok).value
        assertEquals(listOf("1.2.0", "http://x/app.apk"), listOf(feed.version, feed.apkUrl))
    }

    @Test
    fun missingFeedAndBadEndpointFail() {
        // No context is registered for none.json, so HttpServer answers 404, which the repository
        // reports as NetworkError.
        val missing = runBlocking { repo.fetch("$base/none.json") } as Outcome.Failure
        assertEquals("NetworkError", missing.reason.code)
        // The ftp scheme is refused as InvalidConfig.
        val bad = runBlocking { repo.fetch("ftp://host/feed") } as Outcome.Failure
        assertEquals("InvalidConfig", bad.reason.code)
    }
}
