/*
 * Exposes the activity's progressDialog as a readable and writable property object, so whoever
 * holds the reference can get or replace the dialog on that one activity instance.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to the activity's progressDialog.
internal class ApplianceAcActivityProgressDialogReference(activity: ApplianceAcActivity) : MutablePropertyReference0Impl(activity, ApplianceAcActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/ApplianceAcActivity\$ProgressDialog;", 0) {
    override fun get(): Any? {
        return (receiver as ApplianceAcActivity).progressDialog
    }
    /**
     * A null value or one that is not an ApplianceAcActivity.ProgressDialog makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceAcActivity).progressDialog = value as ApplianceAcActivity.ProgressDialog
    }
}
