/*
 * Checks the appliance name when Save is tapped. OnSingleClickListener routes taps to
 * onSingleClick.
 */
package com.melratix.recipe

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.customListener.OnSingleClickListener

class NameSaveClickListener(val activity: AddApplianceActivity): OnSingleClickListener() {
    override fun onSingleClick(v: View?) {
        val inputName = activity.findViewById<EditText>(R.id.nameEdit).text

        when {
            // Trimming makes a name of only spaces count as empty.
            inputName.trim().isEmpty() -> { // if appliance name is empty
                Toast.makeText(activity, activity.getString(R.string.toast_register_appliance_name), Toast.LENGTH_SHORT).show()
            }
            else -> {
                activity.showInfinityProgress()
                // The progress indicator stays up here, and ValidateNameAction is handed to
                // refreshToken as the next step.
                RecipeApplication.refreshToken(ValidateNameAction(this))
            }
        }
    }
}
