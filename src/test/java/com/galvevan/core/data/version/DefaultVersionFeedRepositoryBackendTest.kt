/*
 * Fetches the version feed from the StubServer backend and checks it against the package file in
 * stubs/data/release. The expected size is the file's byte length and the expected digest is its
 * SHA-256 in lowercase hex, so the feed must describe exactly the bytes the server holds.
 */
package com.galvevan.core.data.version

import com.galvevan.core.common.Outcome
import com.galvevan.testing.StubServer
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

/** The app's version feed against the feed the stand-in backend (stubs/Backend.java) serves from stubs/data/release. */
class DefaultVersionFeedRepositoryBackendTest {
    private val state = Files.createTempDirectory("backend").toFile()
    private val backend = StubServer("Backend", "tok", "stubs/data", state.path)

    @After
    fun tearDown() {
        backend.close()
        state.deleteRecursively()
    }

    @Test
    fun feedNamesThePackageItServesWithItsSizeAndDigest() = runBlocking {
        val base = "http://127.0.0.1:${backend.port}/ar-app/"
        val feed = (DefaultVersionFeedRepository().fetch("${base}version.json") as Outcome.Ok).value
        val apk = File("stubs/data/release/galvevan-1.2.0.apk").readBytes()
        assertEquals("1.2.0", feed.version)
        // The test expects apkUrl to sit beside version.json, under the same base path.
        assertEquals("${base}galvevan-1.2.0.apk", feed.apkUrl)
        assertEquals(apk.size.toLong(), feed.sizeBytes)
        // Each digest byte is formatted as two lowercase hex digits, giving a 64-character string.
        assertEquals(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }, feed.sha256)
    }
}
