/*
 * Suspending GET call that returns the status code and body as a StandardHttpResponse.
 */
package com.galvevan.core.data.standards

interface StandardHttpTransport {
    /** Performs a GET on [url] using [token]. */
    suspend fun get(url: String, token: String): StandardHttpResponse
}
