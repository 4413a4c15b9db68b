/*
 * Pairs the userKey and subClient strings, serialized under the names user_key and sub_client.
 */
package com.rentalix.scandocsdk.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticateRequest(
    @SerialName("user_key") val userKey: String,
    @SerialName("sub_client") val subClient: String
)
