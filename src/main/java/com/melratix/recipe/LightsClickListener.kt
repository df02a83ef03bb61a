/*
 * On tapping a single light, makes its device id the activity's target and copies the device's
 * colorType from its JSON contents. The radio button is checked only while the lights container is
 * selected.
 */
package com.melratix.recipe

import android.view.View
import android.widget.FrameLayout
import android.widget.RadioButton
import org.json.JSONObject

internal class LightsClickListener(
    private val did: String,
    private val contents: JSONObject,
    private val radioButton: RadioButton,
    private val activity: AddTimerActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        activity.gidOrDid = did
        activity.colorType = this.contents.getInt("colorType")
        val lightsConView = activity.findViewById<FrameLayout>(R.id.lightsCon)
        if (lightsConView.isSelected) {
            radioButton.isChecked = true
        }
    }
}
