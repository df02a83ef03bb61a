/*
 * Kotlin mutable property reference bound to one ChangeWifiActivity that reads and writes its
 * permissionDialog.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class DismissAllPermissionDialogRef(activity: ChangeWifiActivity):
        MutablePropertyReference0Impl(activity, ChangeWifiActivity::class.java, "permissionDialog", "getPermissionDialog()Lcom/melratix/recipe/ChangeWifiActivity\$PermissionDialog;", 0 ) {

    /**
     * The receiver is the activity given at construction, so this cast holds.
     */
    override fun get() = (receiver as ChangeWifiActivity).permissionDialog

    /**
     * A null or differently typed value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ChangeWifiActivity).permissionDialog = value as ChangeWifiActivity.PermissionDialog
    }
}
