/*
 * Models a serializable place record with a picture date, coordinates, description, star rating
 * and image lists.
 */
package com.elrenix.myplaces.models

import kotlinx.serialization.Serializable
import java.util.Date

/**
 * Every property has a default, so Place() builds with no arguments.
 */
@Serializable
data class Place(
    val id: String = "",
    val userId: String = "",
    @Serializable(with = DateAsLongSerializer::class)
    val pictureDate: Date = Date(),
    val longitude: Double = 0.0,
    val latitude: Double = 0.0,
    val description: String = "",
    val stars: Int = 0,
    val imageUri: MutableList<String> = ArrayList(),
    val imagesName: List<String> = ArrayList()
)
