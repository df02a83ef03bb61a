/*
 * Exposes one ApplianceFanActivity's progressDialog as a bound mutable Kotlin property reference,
 * forwarding reads and writes to that activity.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class ProgressDialogProperty(activity: ApplianceFanActivity) :
        MutablePropertyReference0Impl(activity, ApplianceFanActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/ApplianceFanActivity\$ProgressDialog;", 0) {
    override fun get(): Any {
        return (receiver as ApplianceFanActivity).progressDialog
    }

    /**
     * The cast throws if value is null or not a ProgressDialog.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceFanActivity).progressDialog = value as ApplianceFanActivity.ProgressDialog
    }
}
