/*
 * Holds one hub table row, with every field fixed after creation.
 */
package com.melratix.recipe.model

data class HubModel(
    val hdx: Int,
    val hid: String,
    val productId: Int,
    val gatewayId: Int,
    val editable: Boolean
)
