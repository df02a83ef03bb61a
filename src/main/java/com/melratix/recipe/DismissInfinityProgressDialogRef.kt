/*
 * Kotlin mutable property reference bound to one ChangeWifiActivity that reads and writes its
 * progressDialog.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class DismissInfinityProgressDialogRef(activity: ChangeWifiActivity):
        MutablePropertyReference0Impl(activity, ChangeWifiActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/ChangeWifiActivity\$ProgressDialog;", 0) {
    /**
     * The receiver is the activity given at construction, so this cast holds.
     */
    override fun get() = (receiver as ChangeWifiActivity).progressDialog

    /**
     * A null or differently typed value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ChangeWifiActivity).progressDialog = value as ChangeWifiActivity.ProgressDialog
    }
}
