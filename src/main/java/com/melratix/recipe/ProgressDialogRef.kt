/*
 * Holds one activity so other code can read or replace its progress dialog field; get may return
 * null.
 */
package com.melratix.recipe

/**
 * Gets or sets the activity's progressDialog.
 */
internal class ProgressDialogRef(private val activity: ApplianceAcActivity) {

    fun get(): ApplianceAcActivity.ProgressDialog? = activity.progressDialog
    fun set(value: ApplianceAcActivity.ProgressDialog) {
        activity.progressDialog = value
    }
}
