/*
 * Wraps the fan activity's progressDialog in a Kotlin mutable property reference, so get and set
 * read and write that field on the bound activity.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ApplianceFanActivityProgressDialogProperty(activity: ApplianceFanActivity) : MutablePropertyReference0Impl(activity, ApplianceFanActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/ApplianceFanActivity\$ProgressDialog;", 0) {

    override fun get(): Any? {
        return (receiver as ApplianceFanActivity).progressDialog
    }

    /**
     * The value is cast, so passing null or any other type throws.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceFanActivity).progressDialog = value as ApplianceFanActivity.ProgressDialog
    }
}
