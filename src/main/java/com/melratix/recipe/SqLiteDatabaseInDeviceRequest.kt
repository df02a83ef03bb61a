/*
 * Returns a bound, mutable reference to the fragment's sqLiteDatabase, so reads and writes reach
 * the live property.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.reflect.KMutableProperty0

internal fun sqLiteDatabaseInDeviceRequest(energy: MainFragmentEnergy): KMutableProperty0<SQLiteDatabase> {
    return energy::sqLiteDatabase
}
