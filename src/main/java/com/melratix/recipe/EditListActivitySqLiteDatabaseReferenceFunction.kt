/*
 * Returns a bound reference to the given activity's sqLiteDatabase property.
 */
package com.melratix.recipe

private fun sqLiteDatabaseReference(activity: EditListActivity) = activity::sqLiteDatabase
