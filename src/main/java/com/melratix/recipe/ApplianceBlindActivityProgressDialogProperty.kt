/*
 * Exposes the activity's progressDialog as a property reference other code can read and set.
 */
package com.melratix.recipe

import kotlin.reflect.KMutableProperty0

fun progressDialogProperty(activity: ApplianceBlindActivity): KMutableProperty0<ApplianceBlindActivity.ProgressDialog> = activity::progressDialog
