/*
 * Bound mutable reference to home's firmwareUpdateDialog; get and set read and write that field
 * through the receiver.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class FirmwareUpdateFirmwareDialogRef(home: MainFragmentHome) :
    MutablePropertyReference0Impl(home, MainFragmentHome::class.java, "firmwareUpdateDialog", "getFirmwareUpdateDialog()Lcom/melratix/recipe/MainFragmentHome\$FirmwareUpdateDialog;", 0) {
    override fun get(): Any? {
        return (receiver as MainFragmentHome).firmwareUpdateDialog
    }

    /**
     * Casting to a non-null type makes null or any other type throw.
     */
    override fun set(value: Any?) {
        (receiver as MainFragmentHome).firmwareUpdateDialog = value as MainFragmentHome.FirmwareUpdateDialog
    }
}
