/*
 * Holds one lights group's fields as a data class; name, connectivity, sequence and addOn stay
 * reassignable.
 */
package com.melratix.recipe.model

data class LightsGroupModel(
    val gdx: Int,
    val hdx: Int,
    val gid: String,
    val address: String,
    var name: String,
    val didList: String,
    val contents: String,
    var connectivity: String,
    var sequence: Int,
    var addOn: String,
    val deletable: Boolean
)
