/*
 * Writable reference bound to the given ApplianceVacuumActivity; get and set go straight to its
 * sqLiteDatabase property.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Reference to the activity's sqLiteDatabase property.
internal class SqLiteDatabaseRefreshProperty(receiver: ApplianceVacuumActivity) : MutablePropertyReference0Impl(receiver, ApplianceVacuumActivity::class.java, "sqLiteDatabase",
        "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0) {

    override fun get() = (receiver as ApplianceVacuumActivity).sqLiteDatabase

    /**
     * A null or wrongly typed value fails the cast and leaves the property unchanged.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceVacuumActivity).sqLiteDatabase = value as SQLiteDatabase
    }

}
