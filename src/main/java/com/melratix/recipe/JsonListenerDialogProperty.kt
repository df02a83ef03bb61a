/*
 * Bound mutable property reference to a MainFragmentHome's agreeDRDialog; get returns the current
 * dialog and set stores its argument after a cast, so null or another type makes set throw.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JsonListenerDialogProperty(home: MainFragmentHome)
    : MutablePropertyReference0Impl(home, MainFragmentHome::class.java,
        "agreeDRDialog", "getAgreeDRDialog()Lcom/melratix/recipe/MainFragmentHome\$AgreeDRDialog;",0) {

    override fun get(): Any? {
        return (receiver as MainFragmentHome).agreeDRDialog
    }

    override fun set(value: Any?) {
        (receiver as MainFragmentHome).agreeDRDialog = value as MainFragmentHome.AgreeDRDialog
    }

}
