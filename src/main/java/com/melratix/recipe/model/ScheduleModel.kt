package com.melratix.recipe.model

/**
 * Every field but sdx and hdx can change, which also changes equality.
 */
data class ScheduleModel(
    val sdx: Int,
    val hdx: Int,
    var sid: String,
    var scheduleOrTimer: String,

    var type: String,
    var gidOrDid: String,
    var name: String,
    var contents: String,

    var sequence: Int
)
