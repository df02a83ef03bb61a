/*
 * Handles the server's JSON reply about the account: it maps status, type and activated to account
 * columns, saves them, refreshes the screen from the database, then stops the progress, starts a
 * once-only firmware update, or shows the agree dialog for a pending promotion.
 */
package com.melratix.recipe

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.Toast
import com.android.volley.Response
import com.melratix.recipe.application.RecipeApplication
import org.json.JSONObject

internal class JsonResponseListener<in T>(private val outer: GroupStringRequestListener<*>) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        if (outer.outer.outer.outer.sqLiteDatabase != null && outer.outer.outer.outer.sqLiteDatabase!!.isOpen) {
            outer.contentValues.clear()

            // Set when a pending promotion requires the user to agree before continuing
            var forceDR = 0

            // Example: {"status":"pending","type":"promotion","activated":true} gives
            // agreeDR=false, pushDR=true, forceDR=true and local forceDR=1; any other status
            // leaves agreeDR unset.
            if (response.has("status") && response.getString("status") == "pending") {
                outer.contentValues.put("agreeDR", false)

                if (response.has("type") && response.getString("type") == "promotion") {
                    forceDR = 1
                }
            } else if (response.has("status") && response.getString("status") == "registered") {
                outer.contentValues.put("agreeDR", true)
            }

            if (response.has("activated")) {
                outer.contentValues.put("pushDR", response.getBoolean("activated"))
            }

            // The forceDR column is set for any promotion, whatever its status, while the local
            // flag is set only for pending ones.
            if (response.has("type") && response.getString("type") == "promotion") {
                outer.contentValues.put("forceDR", true)
            }

            val sharedPreferences = outer.outer.outer.outer.mainActivity!!.getSharedPreferences(outer.outer.outer.outer.mainActivity!!.packageName, Context.MODE_PRIVATE)

            // Only the row whose id matches the saved "id" preference is updated, and the update
            // is skipped when no column was set.
            if (outer.contentValues.size() > 0)
                outer.outer.outer.outer.sqLiteDatabase!!.update(
                    "account", outer.contentValues,
                            "id = ?", arrayOf(sharedPreferences.getString("id", "")))

            outer.outer.outer.outer.getServerFinished = true

            outer.outer.outer.outer.refreshByDatabase()

            // An empty getData ends the flow here, so even a pending promotion shows no dialog.
            if (outer.getData.length() == 0) {
                outer.outer.outer.outer.dismissInfinityProgress()

            } else if (forceDR == 0) {
                // RecipeApplication.firmwareUpdate lets the update start once per process; when it
                // starts, the progress indicator is not dismissed here.
                if (RecipeApplication.firmwareUpdate) {
                    outer.outer.outer.outer.dismissInfinityProgress()

                } else {
                    RecipeApplication.firmwareUpdate = true

                    outer.outer.outer.outer.firmwareUpdate()
                }

            } else {
                outer.outer.outer.outer.dismissInfinityProgress()

                // A new dialog is built only while agreeDRDialogMade is false, and it is shown
                // non-cancelable only when not already visible.
                if (!outer.outer.outer.outer.agreeDRDialogMade) {
                    outer.outer.outer.outer.agreeDRDialog = outer.outer.outer.outer.AgreeDRDialog(outer.outer.outer.outer.mainActivity!!)
                }

                if (!outer.outer.outer.outer.agreeDRDialog!!.isShowing) {
                    outer.outer.outer.outer.agreeDRDialog!!.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    outer.outer.outer.outer.agreeDRDialog!!.ownerActivity = outer.outer.outer.outer.mainActivity!!
                    outer.outer.outer.outer.agreeDRDialog!!.setCancelable(false)
                    outer.outer.outer.outer.agreeDRDialog!!.show()
                }
            }
        } else {
            // Reached when the database is null or closed: no account update, only the failure
            // toast.
            outer.outer.outer.outer.dismissInfinityProgress()

            Toast.makeText(outer.outer.outer.outer.mainActivity,
                    outer.outer.outer.outer.mainActivity!!.getString(R.string.toast_refresh_home_fail),
                    Toast.LENGTH_SHORT).show()
        }
    }
}
