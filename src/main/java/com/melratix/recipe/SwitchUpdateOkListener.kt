/*
 * Starts a Zigbee update for the group's node when OK is tapped in the switch update dialog. It
 * acts only when the model's addOn string is not "{}" and its JSON holds an "id". In that case it
 * locks the dialog and passes a ZigbeeUpdateLambda to RecipeApplication.refreshToken.
 * ZigbeeSuccessListener or ZigbeeUpdateErrorListener later dismisses the dialog, so the locked
 * state lasts until one of them runs.
 */
package com.melratix.recipe

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class SwitchUpdateOkListener(val dialog: LightsGroupDetailActivity.SwitchUpdateDialog) : View.OnClickListener {

    override fun onClick(v: View?) {
        if (dialog.activity.lightsGroupModel.addOn != "{}") {
            val addOn = dialog.activity.lightsGroupModel.addOn
            val addOnJson = JSONObject(addOn)
            // Start zigbee update of the node
            if (addOnJson.has("id")) {
                // Prevent user to cancel update
                dialog.switchUpdateDialog.setCancelable(false)
                // Both buttons are disabled and their labels greyed, so neither cancel nor a
                // repeat start can be tapped while the request runs.
                dialog.findViewById<LinearLayout>(R.id.progressText).visibility = View.VISIBLE
                dialog.findViewById<FrameLayout>(R.id.cancel).isEnabled = false
                dialog.findViewById<FrameLayout>(R.id.ok).isEnabled = false
                dialog.findViewById<TextView>(R.id.cancelText).setTextColor(
                    ContextCompat.getColor(
                        dialog.activity,
                        R.color.color7
                    )
                )
                dialog.findViewById<TextView>(R.id.okText).setTextColor(
                    ContextCompat.getColor(
                        dialog.activity,
                        R.color.color7
                    )
                )
                // Do zigbee update after refreshing the token
                RecipeApplication.refreshToken(ZigbeeUpdateLambda(this, addOnJson))
            }
        }
    }

}
