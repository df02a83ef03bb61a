/*
 * Builds and queues the DELETE for the dialog's device, with the activity's device id in the path.
 * Success and failure go to the two listeners, and each is given this object so it can reach the
 * dialog and context.
 */
package com.melratix.recipe

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.melratix.recipe.application.RecipeApplication
import android.content.Context

class DeleteDialogRefreshLambda(val dialog: ApplianceHumidActivity.DeleteDialog, val context: Context): Function0<Unit>
{
    override fun invoke()
    {
        val stringRequest = ApplianceHumidActivityDeleteStringRequest(this,
                Request.Method.DELETE, "https://api.appliance-cloud.example/prod/ir-devices/${dialog.deleteActivity.deviceModel.did}",
                ApplianceHumidActivityDeleteResponseListener(this),
                DeleteErrorListener(this))

        // The 20-second timeout and zero retries mean the DELETE is sent once, and a timeout
        // reaches DeleteErrorListener as a TimeoutError.
        stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        RecipeApplication.requestQueue.add(stringRequest)
    }

}
