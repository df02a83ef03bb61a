/*
 * Success handler for deleting the humidifier appliance. It hides the spinner, shows a success
 * toast formatted with the device name and finishes the activity. It reaches the activity and
 * context through the lambda's dialog and context.
 */
package com.melratix.recipe

import android.widget.Toast

class ApplianceHumidActivityDeleteResponseListener(val lambda: DeleteDialogRefreshLambda) : com.android.volley.Response.Listener<String>
{
    override fun onResponse(response: String)
    {
        lambda.dialog.deleteActivity.dismissInfinityProgress()

        Toast.makeText(lambda.context, String.format(lambda.context.getString(R.string.toast_add_device_appliance_delete_success), lambda.dialog.deleteActivity.deviceModel.name), Toast.LENGTH_SHORT).show()

        lambda.dialog.deleteActivity.finish()
    }
}
