/*
 * Pairs an HTTP status code with the raw response body text.
 */
package com.galvevan.core.data.standards

data class StandardHttpResponse(val code: Int, val body: String)
