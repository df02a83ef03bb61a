/*
 * Handles a failed Volley request by hiding home's progress, resetting RecipeApplication's
 * firmware-update fields, then closing the system-update dialog on the UI thread.
 */
package com.melratix.recipe

import com.android.volley.Response
import com.android.volley.VolleyError
import com.melratix.recipe.application.RecipeApplication

internal class FirmwareUpdateErrorListener(private val home: MainFragmentHome) : Response.ErrorListener {
    override fun onErrorResponse(error: VolleyError?) {
        home.dismissInfinityProgress()

        RecipeApplication.firmwareUpdate = false
        RecipeApplication.firmwareUpdateTryCount = 6
        RecipeApplication.firmwareVersion = ""

        home.mainActivity.runOnUiThread(object : Runnable {
            override fun run() {
                // Short-circuit order means systemUpdateDialog is dereferenced only after
                // systemUpdateDialogMade is true.
                if (home.systemUpdateDialogMade && home.systemUpdateDialog!!.isShowing) {
                    home.systemUpdateDialog!!.dismiss()
                }
            }
        })
    }
}
