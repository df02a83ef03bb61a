/*
 * Kotlin property reference bound to one MainFragmentHome, naming its nullable oneButtonDialog
 * field; get and set read and write it on the receiver, and set accepts null.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class OneButtonDialogProperty(home : MainFragmentHome) : MutablePropertyReference0Impl(home,
    MainFragmentHome::class.java, "oneButtonDialog",
    "getOneButtonDialog()Lcom/melratix/recipe/MainFragmentHome\$OneButtonDialog;", 0) {

    override fun get(): Any? {
        return  (receiver as MainFragmentHome).oneButtonDialog
    }

    override fun set(value: Any?) {
        (receiver as MainFragmentHome).oneButtonDialog = value as MainFragmentHome.OneButtonDialog?
    }
}
