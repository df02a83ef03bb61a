/*
 * Kotlin property reference bound to one MainFragmentHome, naming its addGroupDialog field; get
 * and set read and write that field on the stored receiver.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class AddGroupDialogProperty(home : MainFragmentHome) : MutablePropertyReference0Impl(home,
    MainFragmentHome::class.java, "addGroupDialog",
    "getAddGroupDialog()Lcom/melratix/recipe/MainFragmentHome\$AddGroupDialog;", 0) {

    override fun get(): Any? {
        return  (receiver as MainFragmentHome).addGroupDialog
    }

    /**
     * The cast targets the non-null dialog type, so passing null throws.
     */
    override fun set(value: Any?) {
        (receiver as MainFragmentHome).addGroupDialog = value as MainFragmentHome.AddGroupDialog
    }
}
