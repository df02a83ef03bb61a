/*
 * Exposes the activity's sqLiteDatabase as a bound, mutable property reference. get reads the
 * database from the receiver activity, and set replaces it with a value cast to SQLiteDatabase.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ApplianceSettopboxActivitySqLiteDatabaseProperty(receiver: ApplianceSettopboxActivity) : MutablePropertyReference0Impl(receiver, ApplianceSettopboxActivity::class.java, "sqLiteDatabase", "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0) {

    override fun get(): Any? {

        return (receiver as ApplianceSettopboxActivity).sqLiteDatabase

    }

    /**
     * A null value or one that is not a SQLiteDatabase fails the cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceSettopboxActivity).sqLiteDatabase = value as SQLiteDatabase
    }
}
