/*
 * Returns a bound reference to the given activity's progressDialog property.
 */
package com.melratix.recipe

private fun progressDialogReference(activity: EditListActivity) = activity::progressDialog
