/*
 * Restores the activity's selection after data reloads, branching on type. For "group" it
 * recomputes colorType from the matching group, and for "hub" or "node" from the matching device.
 * It then clicks the matching container and checks the radio button tagged with the type and id.
 * Any other type sets colorType from the contents alone and toggles the color controls. The group
 * and device branches rely on gidOrDid already holding the target id.
 */
package com.melratix.recipe

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

internal class RefreshRunnable (
    private val type: String,
    private val contents: JSONObject,
    private val activity: AddTimerActivity) : Runnable {

    override fun run() {
        if (type == "group") {
            for (i in 0.until(activity.lightsGroupModel.size)) {
                if (activity.lightsGroupModel[i].gid == activity.gidOrDid) {
                    val groupModelJson = JSONObject(activity.lightsGroupModel[i].contents)
                    // Same rule as a group click: an own functionColor gives 1 for "none",
                    // otherwise 2.
                    if (groupModelJson.has("functionColor")) {
                        // Group 為 color
                        activity.colorType = if (groupModelJson.getString("functionColor") == "none") 1 else {
                            2
                        }
                    } else {
                        // Group 內含有 color
                        var min = 0
                        // didList is wrapped in a literal object so JSONTokener parses it as an
                        // array. For example, list text ["a","b"] becomes {data:["a","b"]} and
                        // yields a two-element JSONArray.
                        val json = JSONObject(JSONTokener(
                            "{data:${activity.lightsGroupModel[i].didList}}"
                        ))
                        val didArray: JSONArray = json.get("data") as JSONArray
                        for (j in 0.until(didArray.length())) {
                            val node = activity.deviceModel.find { m -> m.did == didArray.get(j) }
                            if (node != null) {
                                val jsonDevice = JSONObject(node.contents)
                                val colorType = jsonDevice.getInt("colorType")

                                // Keeps the smallest colorType among the found members; 0 remains
                                // only if none match.
                                if (min == 0 || min > colorType) {
                                    min = colorType
                                }
                            }
                        }
                        activity.colorType = min
                    }
                    // Stops at the first group with a matching gid; if none matches, colorType
                    // keeps its previous value.
                    break
                }
            }
            val lightsConView = activity.findViewById<FrameLayout>(R.id.groupCon)
            // Clicking the container runs its click handler before the tagged radio button is
            // looked up and checked. If no button has that tag, nothing is checked.
            lightsConView.callOnClick()
            val radioGroup = activity.findViewById<LinearLayout>(R.id.groupRadioListCon)
            val checkedRadioButton = radioGroup.findViewWithTag<RadioButton>("$type " + activity.gidOrDid)
            checkedRadioButton?.isChecked = true
        } else if (type == "hub" || type == "node") {
            for (i in 0.until(activity.deviceModel.size)) {
                if (activity.deviceModel[i].did == activity.gidOrDid) {
                    val json = JSONObject(activity.deviceModel[i].contents)
                    activity.colorType = json.getInt("colorType")
                    break
                }
            }
            val lightsConView = activity.findViewById<FrameLayout>(R.id.lightsCon)
            lightsConView.callOnClick()
            val radioGroup = activity.findViewById<LinearLayout>(R.id.lightsRadioListCon)
            val checkedRadioButton = radioGroup.findViewWithTag<RadioButton>("$type " + activity.gidOrDid)
            checkedRadioButton?.isChecked = true
        } else {
            // A yellowValue field marks type 2. With it, colorCon and colorCon2 are shown; without
            // it, colorType is 1 and both are hidden.
            activity.colorType = if (contents.has("yellowValue")) {
                2
            } else {
                1
            }
            if (activity.colorType == 2) {
                activity.findViewById<FrameLayout>(R.id.colorCon).visibility = View.VISIBLE
                activity.findViewById<LinearLayout>(R.id.colorCon2).visibility = View.VISIBLE
            } else {
                activity.findViewById<FrameLayout>(R.id.colorCon).visibility = View.GONE
                activity.findViewById<LinearLayout>(R.id.colorCon2).visibility = View.GONE
            }

            val groupConView = activity.findViewById<FrameLayout>(R.id.groupCon)
            groupConView.callOnClick()
        }
    }
}
