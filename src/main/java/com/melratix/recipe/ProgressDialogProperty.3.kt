/*
 * Exposes the activity's progressDialog as a mutable Kotlin property reference, reading and
 * writing the field directly on the receiver activity. Set fails with a cast exception for a value
 * that is not a ProgressDialog.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Property reference to the activity's progressDialog
 */
internal class ProgressDialogProperty(activity: AddTimerActivity) :
    MutablePropertyReference0Impl(activity,
        AddTimerActivity::class.java,
        "progressDialog",
        "getProgressDialog()Lcom/melratix/recipe/AddTimerActivity\$ProgressDialog;",
        0) {

    override fun get(): Any? {
        return (receiver as AddTimerActivity).progressDialog
    }

    override fun set(value: Any?) {
        (receiver as AddTimerActivity).progressDialog = value as AddTimerActivity.ProgressDialog
    }
}
