/*
 * Handles a failed device DELETE according to the kind of error. A timeout shows a failure toast
 * and reloads from the server. A body containing "not found" closes the activity. Any other
 * failure shows the generic failure toast and reloads.
 */
package com.melratix.recipe

import android.widget.Toast
import com.android.volley.TimeoutError
import com.android.volley.VolleyError
import com.android.volley.Response

class DeleteErrorListener(val lambda: DeleteDialogRefreshLambda) : Response.ErrorListener
{
    override fun onErrorResponse(error: VolleyError)
    {
        val activity = lambda.dialog.deleteActivity

        if (error is TimeoutError)
        {
            // "{}" is the value DeletePlugResponseListener stores in addOn once a plug is removed,
            // so any other value selects the plug-related failure message, which is shown long.
            if (activity.deviceModel.addOn != "{}")
            {
                Toast.makeText(activity, activity.getString(R.string.toast_plug_with_appliance_delete_fail), Toast.LENGTH_LONG).show()
            }
            else
            {
                Toast.makeText(activity, activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()
            }

            activity.refreshByServer()
        }
        else
        {
            if (null != error.networkResponse)
            {
                if (error.networkResponse.data.isNotEmpty())
                {
                    // This is reached only with a non-empty body, decoded with the platform
                    // default charset. The device is then treated as already gone, so the activity
                    // is finished instead of refreshed.
                    if (String(error.networkResponse.data).contains("not found"))
                    {
                        activity.dismissInfinityProgress()

                        Toast.makeText(activity, activity.getString(R.string.toast_not_found_appliance), Toast.LENGTH_SHORT).show()

                        activity.finish()

                        return
                    }
                }
            }

            Toast.makeText(activity, activity.getString(R.string.toast_delete_appliance_fail), Toast.LENGTH_SHORT).show()

            activity.refreshByServer()
        }
    }
}
