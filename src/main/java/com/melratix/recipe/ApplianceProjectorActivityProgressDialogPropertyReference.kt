/*
 * Mutable property reference bound to one ApplianceProjectorActivity, reading and writing its
 * progressDialog through get and set; set casts the value, so a value of another type fails with a
 * cast exception.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ApplianceProjectorActivityProgressDialogPropertyReference(activity: ApplianceProjectorActivity) : MutablePropertyReference0Impl(
    activity, ApplianceProjectorActivity::class.java, "progressDialog",
    "getProgressDialog()Lcom/melratix/recipe/ApplianceProjectorActivity\$ProgressDialog;", 0) {

    override fun get(): Any? {
        return (receiver as ApplianceProjectorActivity).progressDialog
    }

    override fun set(value: Any?) {
        (receiver as ApplianceProjectorActivity).progressDialog = value as ApplianceProjectorActivity.ProgressDialog
    }
}
