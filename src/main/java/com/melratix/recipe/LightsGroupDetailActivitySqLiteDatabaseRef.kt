/*
 * Gives a bound, writable reference to the activity's sqLiteDatabase property.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.reflect.KMutableProperty0

val LightsGroupDetailActivity.sqLiteDatabaseRef: KMutableProperty0<SQLiteDatabase?>
    get() = ::sqLiteDatabase
