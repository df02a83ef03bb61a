/*
 * Returns a bound, settable reference to the given fragment's progressDialog property.
 */
package com.melratix.recipe

import kotlin.reflect.KMutableProperty0

internal fun progressDialogReference(energy: MainFragmentEnergy): KMutableProperty0<MainFragmentEnergy.ProgressDialog?> {
    return energy::progressDialog
}
