/*
 * Holds one notice as a data class; every field except ndx can be reassigned.
 */
package com.melratix.recipe.model

data class NoticeModel(
    val ndx: Int,
    var nid: Int,
    var title: String,
    var content: String,
    var timestamp: Long
)
