/*
 * Exposes the activity's progressDialog as a bound, mutable property reference. get reads it from
 * the receiver activity, and set stores a value cast to the activity's nested ProgressDialog type.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ApplianceSettopboxActivityProgressDialogProperty(receiver: ApplianceSettopboxActivity) : MutablePropertyReference0Impl(receiver, ApplianceSettopboxActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/ApplianceSettopboxActivity\$ProgressDialog;", 0) {

    override fun get(): Any? {

        return (receiver as ApplianceSettopboxActivity).progressDialog

    }

    /**
     * A null value or one of any other type fails the cast and throws, leaving the field
     * unchanged.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceSettopboxActivity).progressDialog = value as ApplianceSettopboxActivity.ProgressDialog
    }
}
