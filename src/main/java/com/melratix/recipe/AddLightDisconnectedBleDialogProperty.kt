/*
 * Bound mutable property reference that reads and writes disconnectedBLEDialog on the one activity
 * passed in.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class AddLightDisconnectedBleDialogProperty(activity: AddLightActivity) :
        MutablePropertyReference0Impl(activity, AddLightActivity::class.java, "disconnectedBLEDialog", "getDisconnectedBLEDialog()Lcom/melratix/recipe/AddLightActivity\$DisconnectedBLEDialog;", 0) {

    private val activity = activity

    override fun get(): Any? = activity.disconnectedBLEDialog

    override fun set(value: Any?) {
        // A value that is not a DisconnectedBLEDialog, null included, makes this cast throw.
        activity.disconnectedBLEDialog = value as AddLightActivity.DisconnectedBLEDialog
    }
}
