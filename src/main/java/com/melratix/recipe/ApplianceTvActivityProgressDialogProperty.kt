/*
 * A bound, mutable reference to the activity's progressDialog property: get reads it through the
 * receiver activity, and set writes it back.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class ApplianceTvActivityProgressDialogProperty(activity: ApplianceTvActivity) : MutablePropertyReference0Impl(activity,
        ApplianceTvActivity::class.java,
        "progressDialog",
        "getProgressDialog()Lcom/melratix/recipe/ApplianceTvActivity\$ProgressDialog;",
        0
) {
    override fun get(): Any? {
        return (receiver as ApplianceTvActivity).progressDialog
    }

    /**
     * A value that is not an ApplianceTvActivity.ProgressDialog fails the cast with
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceTvActivity).progressDialog = value as ApplianceTvActivity.ProgressDialog
    }
}
