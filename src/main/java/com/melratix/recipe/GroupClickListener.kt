/*
 * When a group row is tapped, records the group id as the activity's target and works out its
 * colorType. A group with its own functionColor gets 1 for "none" and 2 otherwise. A mixed group
 * takes the smallest colorType among those member devices found in the activity's device list.
 */
package com.melratix.recipe

import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import org.json.JSONArray
import org.json.JSONObject

internal class GroupClickListener(
    private val gid: String,
    private val contents: JSONObject,
    private val didList: JSONArray,
    private val radioButton: RadioButton,
    private val activity: AddTimerActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.gidOrDid = gid
        if (this.contents.has("functionColor")) {
            // Group 為 color
            activity.colorType = if (this.contents.getString("functionColor") == "none") 1 else {
                2
            }
        } else {
            // Group 內含有 color
            var min = 0
            for (i in 0.until(didList.length())) {
                val node = activity.deviceModel.find { item -> item.did == didList.get(i) }
                if (node != null) {
                    val json = JSONObject(node.contents)
                    val colorType = json.getInt("colorType")

                    // A min of 0 means no device has been seen yet, so the first found value is
                    // taken. For example, members with colorType 2 and 1 give 1, and no matching
                    // devices leave 0.
                    if (min == 0 || min > colorType) {
                        min = colorType
                    }
                }
            }
            activity.colorType = min
        }
        val lightsConView = activity.findViewById<FrameLayout>(R.id.groupCon)
        if (lightsConView.isSelected) {
            radioButton.isChecked = true
        }
    }
}
