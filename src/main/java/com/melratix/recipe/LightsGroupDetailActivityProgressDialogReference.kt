/*
 * Wraps the activity's progressDialog as a bound mutable property reference: get reads it from the
 * receiver activity, and set casts the value to ProgressDialog? and stores it back on that
 * activity.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LightsGroupDetailActivityProgressDialogReference(activity: LightsGroupDetailActivity) : MutablePropertyReference0Impl(activity,
        LightsGroupDetailActivity::class.java, "progressDialog",
        "getProgressDialog()Lcom/melratix/recipe/LightsGroupDetailActivity\$ProgressDialog;", 0) {
    override fun get(): Any? {
        return (receiver as LightsGroupDetailActivity).progressDialog
    }

    override fun set(value: Any?) {
        (receiver as LightsGroupDetailActivity).progressDialog = value as LightsGroupDetailActivity.ProgressDialog?
    }
}
