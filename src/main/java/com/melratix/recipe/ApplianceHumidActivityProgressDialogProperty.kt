/*
 * Lets code read and write the humidifier activity's progressDialog through a property-reference
 * object. get and set go straight to the receiver activity.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound reference to the activity's progressDialog property.
class ApplianceHumidActivityProgressDialogProperty(activity: ApplianceHumidActivity): MutablePropertyReference0Impl(
    activity,
    ApplianceHumidActivity::class.java,
    "progressDialog",
    "getProgressDialog()Lcom/melratix/recipe/ApplianceHumidActivity\$ProgressDialog;",
    0
) {

    override fun get(): Any? = (receiver as ApplianceHumidActivity).progressDialog

    /**
     * The value is cast to ProgressDialog, so passing null or any other type throws.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceHumidActivity).progressDialog = value as ApplianceHumidActivity.ProgressDialog
    }
}
