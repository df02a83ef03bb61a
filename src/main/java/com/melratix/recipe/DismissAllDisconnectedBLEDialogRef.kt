/*
 * Kotlin mutable property reference bound to one ChangeWifiActivity that reads and writes its
 * disconnectedBLEDialog.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class DismissAllDisconnectedBLEDialogRef(activity: ChangeWifiActivity):
        MutablePropertyReference0Impl(activity, ChangeWifiActivity::class.java, "disconnectedBLEDialog", "getDisconnectedBLEDialog()Lcom/melratix/recipe/ChangeWifiActivity\$DisconnectedBLEDialog;", 0) {
    /**
     * The receiver is the activity given at construction, so this cast holds.
     */
    override fun get() = (receiver as ChangeWifiActivity).disconnectedBLEDialog

    /**
     * A null or differently typed value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ChangeWifiActivity).disconnectedBLEDialog = value as ChangeWifiActivity.DisconnectedBLEDialog
    }
}
