/*
 * Exposes LightDetailActivity.progressDialog as a mutable property reference bound to one
 * activity, so holders can read or replace that activity's dialog.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ProgressDialogPropertyReference(activity: LightDetailActivity) :
    MutablePropertyReference0Impl(
        activity, LightDetailActivity::class.java, "progressDialog",
        "getProgressDialog()Lcom/melratix/recipe/LightDetailActivity\$ProgressDialog;", 0
    ) {
    override fun get(): Any? {
        return (receiver as LightDetailActivity).progressDialog
    }

    /**
     * The value must be a ProgressDialog, or the cast fails.
     */
    override fun set(value: Any?) {
        (receiver as LightDetailActivity).progressDialog = value as LightDetailActivity.ProgressDialog
    }
}
