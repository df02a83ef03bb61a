/*
 * Holds one activity so other code can read or replace its database handle; get may return null.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase

/**
 * Gets or sets the activity's sqLiteDatabase.
 */
internal class SqLiteDatabaseRef(private val activity: ApplianceAcActivity) {

    fun get(): SQLiteDatabase? = activity.sqLiteDatabase
    fun set(value: SQLiteDatabase) {
        activity.sqLiteDatabase = value
    }
}
