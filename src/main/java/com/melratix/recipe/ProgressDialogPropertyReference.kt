/*
 * Reads and writes an ApplianceHumidActivity's progressDialog through a bound mutable property
 * reference to the activity given at construction.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class ProgressDialogPropertyReference(activity: ApplianceHumidActivity):
    MutablePropertyReference0Impl(activity, ApplianceHumidActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/ApplianceHumidActivity\$ProgressDialog;", 0) {
    override fun get() = (receiver as ApplianceHumidActivity).progressDialog
    /**
     * The value must be a non-null ProgressDialog, otherwise the cast throws.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceHumidActivity).progressDialog = value as ApplianceHumidActivity.ProgressDialog
    }
}
