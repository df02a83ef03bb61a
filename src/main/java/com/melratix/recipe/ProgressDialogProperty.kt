/*
 * Binds a mutable property reference to one activity's progressDialog. get and set cast the stored
 * receiver back to AddApplianceActivity and go straight to its field.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ProgressDialogProperty(activity: AddApplianceActivity) : MutablePropertyReference0Impl(
    activity, AddApplianceActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/AddApplianceActivity\$ProgressDialog;", 0
) {
    override fun get() = (receiver as AddApplianceActivity).progressDialog
    override fun set(value: Any?) {
        (receiver as AddApplianceActivity).progressDialog = value as AddApplianceActivity.ProgressDialog
    }
}
