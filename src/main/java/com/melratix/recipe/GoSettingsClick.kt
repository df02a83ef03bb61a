package com.melratix.recipe

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View

/**
 * Opens this app's page in the system settings, where the location permission can be granted.
 */
class GoSettingsClick(private val dialog: AddLightActivity.PermissionDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.permissionDialog.dismiss()
        val activity = dialog.ownerActivity!!
        activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null)))
    }
}
