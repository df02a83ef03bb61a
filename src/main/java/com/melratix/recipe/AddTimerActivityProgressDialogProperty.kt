/*
 * Exposes AddTimerActivity's progressDialog as a mutable property reference whose get and set cast
 * the stored receiver to AddTimerActivity.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class AddTimerActivityProgressDialogProperty(activity: AddTimerActivity) : MutablePropertyReference0Impl(
    activity, AddTimerActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/AddTimerActivity\$ProgressDialog;", 0
) {
    override fun get(): Any? =
        (receiver as AddTimerActivity).progressDialog


    override fun set(value: Any?) {
        (receiver as AddTimerActivity).progressDialog = value as AddTimerActivity.ProgressDialog?
    }

}
