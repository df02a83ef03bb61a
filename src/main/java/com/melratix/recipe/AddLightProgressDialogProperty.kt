/*
 * Bound mutable property reference that reads and writes progressDialog on the one activity passed
 * in.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class AddLightProgressDialogProperty(activity: AddLightActivity) :
        MutablePropertyReference0Impl(activity, AddLightActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/AddLightActivity\$ProgressDialog;", 0) {

    private val activity = activity

    override fun get(): Any? = activity.progressDialog

    override fun set(value: Any?) {
        // Anything but a ProgressDialog, null included, makes this cast throw.
        activity.progressDialog = value as AddLightActivity.ProgressDialog
    }
}
