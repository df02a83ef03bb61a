/*
 * Returns a bound reference to the given activity's oneButtonDialog property.
 */
package com.melratix.recipe

private fun oneButtonDialogReference(activity: EditListActivity) = activity::oneButtonDialog
