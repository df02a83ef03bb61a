package com.melratix.recipe.model

import java.io.Serializable

/**
 * One device table row; only type, name, connectivity, sequence and add-on can change.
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
    var connectivity: String,
    var sequence: Int,
    var addOn: String
) : Serializable
