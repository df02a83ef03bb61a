/*
 * Exposes the activity's permissionDialog property as a mutable property reference bound to one
 * activity, so get and set read and write that activity's field through a cast of the receiver.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class PermissionDialogProperty(activity:ChangeWifiActivity): MutablePropertyReference0Impl(
    activity, ChangeWifiActivity::class.java, "permissionDialog",
    "getPermissionDialog()Lcom/melratix/recipe/ChangeWifiActivity\$PermissionDialog;", 0
) {
    override fun get(): Any? {
        return (receiver as ChangeWifiActivity).permissionDialog
    }

    override fun set(value: Any?) {
        (receiver as ChangeWifiActivity).permissionDialog = value as ChangeWifiActivity.PermissionDialog
        return
    }

}
