/*
 * Gives other code in the module a reference to the activity's progressDialog property, bound to
 * that activity.
 */
package com.melratix.recipe

internal inline val ApplianceVacuumActivity.progressDialogProperty
    get() = ::progressDialog
