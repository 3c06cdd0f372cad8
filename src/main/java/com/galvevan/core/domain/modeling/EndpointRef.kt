/*
 * Two constants distinguishing a start endpoint from an end endpoint.
 */
package com.galvevan.core.domain.modeling

enum class EndpointRef {
    START,
    END
}
