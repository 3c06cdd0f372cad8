/*
 * SHA-256 digests of files, as lowercase hex, for attachment integrity.
 */
package com.galvevan.core.common.hash

import java.io.File
import java.security.MessageDigest

object Sha256 {
    fun ofFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                // read may fill the buffer only partly, so just the first n bytes are hashed; a
                // result of -1 marks the end of the stream.
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives a 64-character
        // string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
