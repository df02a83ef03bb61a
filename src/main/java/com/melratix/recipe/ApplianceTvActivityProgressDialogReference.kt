/*
 * Builds a bound reference to the activity's progressDialog property.
 */
package com.melratix.recipe

private fun ApplianceTvActivity.progressDialogReference() = this::progressDialog
