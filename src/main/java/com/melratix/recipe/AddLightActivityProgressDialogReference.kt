/*
 * Lets code read and write the activity's progressDialog through a Kotlin property reference,
 * passing both calls on to the activity held as receiver.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class AddLightActivityProgressDialogReference(activity: AddLightActivity) : MutablePropertyReference0Impl(activity, AddLightActivity::class.java, "progressDialog", "getProgressDialog()Lcom/melratix/recipe/AddLightActivity\$ProgressDialog;", 0) {

    override fun get(): Any? {
        return (this.receiver as AddLightActivity).progressDialog
    }

    /**
     * The value must be a ProgressDialog; any other value, null included, makes the cast throw.
     */
    override fun set(value: Any?) {
        (this.receiver as AddLightActivity).progressDialog = value as AddLightActivity.ProgressDialog
    }
}
