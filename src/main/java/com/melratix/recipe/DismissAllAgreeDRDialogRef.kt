/*
 * Bound mutable reference to home's agreeDRDialog; get and set both go through the receiver.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class DismissAllAgreeDRDialogRef(home: MainFragmentHome) : MutablePropertyReference0Impl(
    home, MainFragmentHome::class.java, "agreeDRDialog", "getAgreeDRDialog()Lcom/melratix/recipe/MainFragmentHome\$AgreeDRDialog;", 0) {
    override fun get(): Any? {
        return (receiver as MainFragmentHome).agreeDRDialog
    }

    /**
     * The non-null cast makes null, or a value of another type, throw.
     */
    override fun set(value: Any?) {
        (receiver as MainFragmentHome).agreeDRDialog = value as MainFragmentHome.AgreeDRDialog
    }
}
