/*
 * Returns a bound, mutable reference to the fragment's sqLiteDatabase; getting or setting through
 * it acts on the fragment itself.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.reflect.KMutableProperty0

internal fun sqLiteDatabaseInJsonRequest(energy: MainFragmentEnergy): KMutableProperty0<SQLiteDatabase> {
    return energy::sqLiteDatabase
}
