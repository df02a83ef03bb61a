/*
 * Binds a property reference to one ApplianceVacuumActivity, so its progressDialog can be read and
 * written through get and set, each of which casts the bound receiver back to the activity.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Reference to the activity's progressDialog property.
internal class ApplianceVacuumActivityProgressDialogProperty(receiver: ApplianceVacuumActivity) : MutablePropertyReference0Impl(receiver, ApplianceVacuumActivity::class.java, "progressDialog",
        "getProgressDialog()Lcom/melratix/recipe/ApplianceVacuumActivity\$ProgressDialog;", 0) {

    override fun get() = (receiver as ApplianceVacuumActivity).progressDialog

    override fun set(value: Any?) {
        (receiver as ApplianceVacuumActivity).progressDialog = value as ApplianceVacuumActivity.ProgressDialog
    }

}
