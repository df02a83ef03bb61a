/*
 * Exposes the activity's progressDialog as a mutable property reference bound to that activity, so
 * get and set act on its current dialog.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class AddScheduleActivityProgressDialogReference(activity: AddScheduleActivity) : MutablePropertyReference0Impl(activity, AddScheduleActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/AddScheduleActivity\$ProgressDialog;", 0) {

    override fun get(): Any? {
        return (receiver as AddScheduleActivity).progressDialog
    }

    /**
     * A value that is not a ProgressDialog fails the cast.
     */
    override fun set(value: Any?) {
        (receiver as AddScheduleActivity).progressDialog = value as AddScheduleActivity.ProgressDialog
    } }
