/*
 * Kotlin mutable property reference bound to one ChangeWifiActivity that reads and writes its
 * wifiPasswordDialog.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class DismissAllWiFiPasswordDialogRef(activity: ChangeWifiActivity):
        MutablePropertyReference0Impl(activity, ChangeWifiActivity::class.java, "wifiPasswordDialog", "getWifiPasswordDialog()Lcom/melratix/recipe/ChangeWifiActivity\$WiFiPasswordDialog;", 0) {
    /**
     * The receiver is the activity given at construction, so this cast holds.
     */
    override fun get() = (receiver as ChangeWifiActivity).wifiPasswordDialog

    /**
     * A null or differently typed value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ChangeWifiActivity).wifiPasswordDialog = value as ChangeWifiActivity.WiFiPasswordDialog
    }
}
