package com.melratix.recipe.model

import org.json.JSONObject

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
) {
    /**
     * The schedule or timer as the backend takes it: its contents, with its target under
     * "device" when withDevice is true.
     */
    fun makeScheduleData(withDevice: Boolean): JSONObject {
        val data = JSONObject(contents)
        if (withDevice) {
            data.put("device", JSONObject().put("id", gidOrDid).put("type", type))
        }
        return data
    }
}
