/*
 * Holds a single access token string, serialized under the name access_token.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticateRefreshResponse(
    @SerialName("access_token") val accessToken: String
)
