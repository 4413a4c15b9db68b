/*
 * Decodes an authentication reply into two required strings; decoding fails if access_token or
 * refresh_token is missing.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticateResponse(
    @SerialName("access_token")
    val accessToken: String,

    @SerialName("refresh_token")
    val refreshToken: String
)
