/*
 * Reads and writes an ApplianceHumidActivity's sqLiteDatabase through a bound mutable property
 * reference, targeting the same property as SqLiteDatabasePropertyReference.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

class RefreshSqLiteDatabaseReference(activity: ApplianceHumidActivity):
    MutablePropertyReference0Impl(activity, ApplianceHumidActivity::class.java, "sqLiteDatabase", "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0) {
    override fun get() = (receiver as ApplianceHumidActivity).sqLiteDatabase
    /**
     * The value must be a non-null SQLiteDatabase, otherwise the cast throws.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceHumidActivity).sqLiteDatabase = value as SQLiteDatabase
    }
}
