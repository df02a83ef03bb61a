/*
 * Handles the dialog's single button: it closes the dialog, toasts a hub or light deletion message
 * naming the device, and finishes the activity.
 */
package com.melratix.recipe

import android.view.View
import android.widget.Toast

class OneButtonDialogClickListener(private val dialog: LightDetailActivity.OneButtonDialog, private val isHub: Boolean) : View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.oneButtonDialog.dismiss()

        if(isHub) {
            Toast.makeText(dialog.activity, String.format(dialog.activity.getString(R.string.toast_add_device_hub_delete_success), dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
            // Only the hub path sets result code 999 before finishing, for the calling screen to
            // read.
            dialog.activity.setResult(999)

        } else {
            Toast.makeText(dialog.activity, String.format(dialog.activity.getString(R.string.toast_add_device_light_delete_success), dialog.activity.deviceModel.name), Toast.LENGTH_SHORT).show()
        }

        dialog.activity.finish()
    }
}
