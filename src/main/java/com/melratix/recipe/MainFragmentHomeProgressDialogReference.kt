/*
 * Property reference to progressDialog bound to one MainFragmentHome instance. Get and set go
 * through that receiver, and set casts the value to MainFragmentHome.ProgressDialog, so any other
 * type throws.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class MainFragmentHomeProgressDialogReference(home: MainFragmentHome) : MutablePropertyReference0Impl(
    home,
    MainFragmentHome::class.java,
    "progressDialog",
    "getProgressDialog()Lcom/melratix/recipe/MainFragmentHome\$ProgressDialog;",
    0
) {
    override fun get(): Any? {
        return (receiver as MainFragmentHome).progressDialog
    }

    override fun set(value: Any?) {
        (receiver as MainFragmentHome).progressDialog = value as MainFragmentHome.ProgressDialog
    }

}
