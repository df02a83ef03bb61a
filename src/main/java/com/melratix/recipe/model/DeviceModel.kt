package com.melratix.recipe.model

import java.io.Serializable

/**
 * One device table row; only type, name and sequence can change.
 */
data class DeviceModel(
    val ddx: Int,
    val hdx: Int,
    val hid: String,
    val did: String,
    val address: String,
    var type: String,
    var name: String,
    val contents: String,
    val connectivity: String,
    var sequence: Int,
    val addOn: String
) : Serializable
