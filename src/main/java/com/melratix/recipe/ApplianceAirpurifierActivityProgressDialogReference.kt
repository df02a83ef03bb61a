/*
 * Exposes the activity's progressDialog as a read-write property, so holders of this object can
 * get and replace that field.
 */
package com.melratix.recipe

internal class ApplianceAirpurifierActivityProgressDialogReference internal constructor(private val activity: ApplianceAirpurifierActivity) {
    var progressDialog: ApplianceAirpurifierActivity.ProgressDialog?
        get() {
            return activity.progressDialog
        }
        set(value) {
            activity.progressDialog = value
        }
}
