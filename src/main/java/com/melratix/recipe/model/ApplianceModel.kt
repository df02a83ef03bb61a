/*
 * Holds one appliance table row; only code can change after creation.
 */
package com.melratix.recipe.model

data class ApplianceModel(
    val adx: Int,
    val type: String,
    val manufacturers: String,
    var code: String
)
