/*
 * Property reference bound to a ChangeWifiActivity: get returns its progressDialog and set assigns
 * it. set casts the value to ChangeWifiActivity.ProgressDialog, so a value of any other type
 * throws ClassCastException.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ChangeWifiActivityProgressDialogProperty(activity:ChangeWifiActivity): MutablePropertyReference0Impl(
    activity, ChangeWifiActivity::class.java, "progressDialog",
    "getProgressDialog()Lcom/melratix/recipe/ChangeWifiActivity\$ProgressDialog;", 0
) {
    override fun get(): Any? {
        return (receiver as ChangeWifiActivity).progressDialog
    }

    override fun set(value: Any?) {
        (receiver as ChangeWifiActivity).progressDialog = value as ChangeWifiActivity.ProgressDialog
        return
    }


}
