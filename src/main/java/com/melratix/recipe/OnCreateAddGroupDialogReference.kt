/*
 * Returns a bound reference to the given activity's addGroupDialog property.
 */
package com.melratix.recipe

private fun addGroupDialogReference(activity: EditListActivity) = activity::addGroupDialog
