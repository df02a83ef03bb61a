/*
 * A mutable property reference bound to one set-top box activity. get reads its progressDialog,
 * and set writes it after casting the value to ProgressDialog.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ApplianceSettopboxActivityProgressDialogReference(activity: ApplianceSettopboxActivity) : MutablePropertyReference0Impl(activity, ApplianceSettopboxActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/ApplianceSettopboxActivity\$ProgressDialog;", 0) {
    override fun get(): Any? = (receiver as ApplianceSettopboxActivity).progressDialog

    /**
     * A null or any other type makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceSettopboxActivity).progressDialog = value as ApplianceSettopboxActivity.ProgressDialog
    }
}
