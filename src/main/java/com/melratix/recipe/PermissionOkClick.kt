/*
 * Closes the permission dialog, then asks the system for both location permissions under request
 * code 777 on the dialog's owner activity.
 */
package com.melratix.recipe

import android.Manifest
import android.view.View
import androidx.core.app.ActivityCompat

/**
 * Asks for fine and coarse location; AddLightActivity.onRequestPermissionsResult reads code 777.
 */
class PermissionOkClick(private val dialog: AddLightActivity.PermissionDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.permissionDialog.dismiss()
        // ownerActivity!! throws if the dialog was created without an owner.
        ActivityCompat.requestPermissions(
            dialog.ownerActivity!!,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            777
        )
    }
}
