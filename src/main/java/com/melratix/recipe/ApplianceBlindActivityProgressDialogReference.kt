/*
 * Wraps the progressDialog property of one ApplianceBlindActivity as a mutable property reference
 * that reads and writes it through the activity given at construction.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class ApplianceBlindActivityProgressDialogReference(activity: ApplianceBlindActivity) : MutablePropertyReference0Impl(activity, ApplianceBlindActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/ApplianceBlindActivity\$ProgressDialog;", 0) {

    override fun get(): Any? {
        return (receiver as ApplianceBlindActivity).progressDialog
    }

    /**
     * A null value or anything other than a ProgressDialog fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceBlindActivity).progressDialog = value as ApplianceBlindActivity.ProgressDialog
    }

}
