/*
 * Lets code read and write the activity's permissionDialog through a Kotlin property reference,
 * passing both calls on to the activity held as receiver.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class PermissionDialogReference(activity: AddLightActivity) : MutablePropertyReference0Impl(activity, AddLightActivity::class.java, "permissionDialog", "getPermissionDialog()Lcom/melratix/recipe/AddLightActivity\$PermissionDialog;", 0) {

    override fun get(): Any? {
        return (this.receiver as AddLightActivity).permissionDialog
    }

    /**
     * The value must be a PermissionDialog; any other value, null included, makes the cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as AddLightActivity).permissionDialog = value as AddLightActivity.PermissionDialog
    }
}
