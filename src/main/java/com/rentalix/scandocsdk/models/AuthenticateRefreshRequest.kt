/*
 * Wraps a single refresh token string, serialized under the name refresh_token.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticateRefreshRequest(
    @SerialName("refresh_token") val refreshToken: String
)
