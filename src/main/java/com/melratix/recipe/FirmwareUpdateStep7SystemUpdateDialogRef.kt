/*
 * Bound mutable reference to home's systemUpdateDialog; get and set read and write that field
 * through the receiver.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FirmwareUpdateStep7SystemUpdateDialogRef(home: MainFragmentHome) : MutablePropertyReference0Impl(
    home, MainFragmentHome::class.java, "systemUpdateDialog", "getSystemUpdateDialog()Lcom/melratix/recipe/MainFragmentHome\$SystemUpdateDialog;", 0) {
    override fun get(): Any? {
        return (receiver as MainFragmentHome).systemUpdateDialog
    }

    /**
     * Casting to a non-null type makes null or any other type throw.
     */
    override fun set(value: Any?) {
        (receiver as MainFragmentHome).systemUpdateDialog = value as MainFragmentHome.SystemUpdateDialog
    }
}
