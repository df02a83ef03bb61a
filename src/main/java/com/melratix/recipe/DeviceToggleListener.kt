/*
 * On a single click, shows the fragment's progress spinner and passes a PowerToggleAction to
 * RecipeApplication.refreshToken; that action reads all of this listener's fields.
 */
package com.melratix.recipe

import android.view.View
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener
import org.json.JSONObject

class DeviceToggleListener(
    val fragment: MainFragmentHome,
    val hid: String, val deviceType: String, val did: String,
    val contents: JSONObject, val address: String,
    val hdx: Int, val ddx: Int
) : OnSingleClickListener() {

    override fun onSingleClick(v: View?) {
        fragment.showInfinityProgress()

        RecipeApplication.refreshToken(PowerToggleAction(this))
    }
}
