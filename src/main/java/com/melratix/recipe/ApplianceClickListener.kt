/*
 * Handles a single click on an appliance row by branching on how many controls the appliance has.
 * With one control it shows the fragment's progress spinner and hands an ApplianceControlAction
 * built from this listener to RecipeApplication.refreshToken. With two it builds the fragment's
 * two-button dialog and shows it. Any other count does nothing.
 */
package com.melratix.recipe

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import org.json.JSONArray
import org.json.JSONObject

class ApplianceClickListener(
    val fragment: MainFragmentHome,
    val controls: JSONArray, val did: String, val electType: Any,
    val deviceType: String, val hid: String, val address: String,
    val contents: JSONObject
) : OnSingleClickListener() {
    // The control helpers read the two-button dialog and its context through this listener.
    val context get() = fragment.mainActivity
    val dialog get() = fragment.twoButtonApplianceDialog

    override fun onSingleClick(v: View?) {
        if (controls.length() == 1) {    // power toggle btn
            fragment.showInfinityProgress()

            RecipeApplication.refreshToken(ApplianceControlAction(this))
        } else if (controls.length() == 2) { // 一排有2個選項的control pad

            // Port to directly retrieve the ID of a String resource
            val resID: Int = fragment.resources.getIdentifier("appliance_" + electType,
                    "string", fragment.mainActivity.packageName)
            // getIdentifier returns 0 when no string named "appliance_" plus electType exists,
            // e.g. electType 5 looks up appliance_5; then no dialog is shown.
            if (resID != 0) {
                // functionType falls back to 0 when contents lacks the key.
                fragment.twoButtonApplianceDialog =
                        fragment.TwoButtonApplianceDialog(fragment.mainActivity, deviceType.contains("blind"),
                                fragment.mainActivity.getString(resID), hid, did, address,
                                if (contents.has("functionType")) contents.getInt("functionType") else 0)
                fragment.twoButtonApplianceDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                fragment.twoButtonApplianceDialog.ownerActivity = fragment.mainActivity
                fragment.twoButtonApplianceDialog.show()
            }
        }
    }
}
