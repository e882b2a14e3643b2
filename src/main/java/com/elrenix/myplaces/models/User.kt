/*
 * Serializable user record; every field has a default, so it can be built with no arguments,
 * createDate taking the construction time.
 */
package com.elrenix.myplaces.models

import java.util.Date
import kotlinx.serialization.Serializable

@Serializable
data class User(
        val id: String = "",
        val userName: String = "",
        @Serializable(with = DateAsLongSerializer::class) val createDate: Date = Date()
)
