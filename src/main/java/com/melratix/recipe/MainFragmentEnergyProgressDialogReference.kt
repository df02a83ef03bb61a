/*
 * Reads and writes go straight to the wrapped instance's field, so the reference holds no value of
 * its own.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound mutable reference to the progressDialog property of a MainFragmentEnergy instance.
internal class MainFragmentEnergyProgressDialogReference(private val energy: MainFragmentEnergy) : MutablePropertyReference0Impl(
    energy,
    MainFragmentEnergy::class.java,
    "progressDialog",
    "getProgressDialog()Lcom/melratix/recipe/MainFragmentEnergy\$ProgressDialog;",
    0
) {
    override fun get(): MainFragmentEnergy.ProgressDialog? = energy.progressDialog
    override fun set(value: Any?) {
        // Null passes this cast and clears the field; a non-null value of any other type throws
        // ClassCastException.
        energy.progressDialog = value as MainFragmentEnergy.ProgressDialog?
    }
}
