/*
 * Bound mutable reference to home's progressDialog; get and set read and write that field through
 * the receiver.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class MainFragmentHomeDismissInfinityProgressDialogRef(home: MainFragmentHome) : MutablePropertyReference0Impl(
    home, MainFragmentHome::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/MainFragmentHome\$ProgressDialog;", 0) {
    override fun get(): Any? {
        return (receiver as MainFragmentHome).progressDialog
    }

    /**
     * Casting to a non-null type makes null or any other type throw.
     */
    override fun set(value: Any?) {
        (receiver as MainFragmentHome).progressDialog = value as MainFragmentHome.ProgressDialog
    }
}
