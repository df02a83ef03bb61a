/*
 * Exposes one LightDetailActivity's progressDialog property as a bound, mutable Kotlin property
 * reference, so reads and writes go to that activity.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LightDetailActivityProgressDialogProperty(activity: LightDetailActivity) : MutablePropertyReference0Impl(
    activity,
    LightDetailActivity::class.java,
    "progressDialog",
    "getProgressDialog()Lcom/melratix/recipe/LightDetailActivity\$ProgressDialog;",
    0
) {
    override fun get(): Any? {
        return (receiver as LightDetailActivity).progressDialog
    }

    /**
     * A null or non-ProgressDialog value makes this cast throw.
     */
    override fun set(value: Any?) {
        (receiver as LightDetailActivity).progressDialog = value as LightDetailActivity.ProgressDialog
    }
}
