/*
 * Returns a bound reference to the given activity's addDialog property.
 */
package com.melratix.recipe

private fun addDialogReference(activity: EditListActivity) = activity::addDialog
