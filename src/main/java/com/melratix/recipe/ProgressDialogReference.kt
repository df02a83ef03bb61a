package com.melratix.recipe

// Reference to the activity's progress dialog property.
class ProgressDialogReference(private val activity: AddApplianceActivity) {
    fun get(): AddApplianceActivity.ProgressDialog? {
        return activity.progressDialog
    }
    /**
     * Replaces the activity's dialog. The previous one is not dismissed here.
     */
    fun set(dialog: AddApplianceActivity.ProgressDialog) {
        activity.progressDialog = dialog
    }
}
