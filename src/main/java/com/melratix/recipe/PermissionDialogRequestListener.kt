/*
 * Click listener that flags the request on the dialog, closes it, then asks for fine and coarse
 * location permission.
 */
package com.melratix.recipe

import android.Manifest
import android.view.View

import androidx.core.app.ActivityCompat

class PermissionDialogRequestListener(private val dialog: ChangeWifiActivity.PermissionDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.requestPermissions = true
        dialog.permissionDialog.dismiss()

        // Request code 777 identifies this request when the permission result comes back.
        ActivityCompat.requestPermissions(
                dialog.activity,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                777
        )
    }
}
