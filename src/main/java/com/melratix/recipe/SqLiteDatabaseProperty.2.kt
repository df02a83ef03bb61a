/*
 * A mutable property reference bound to one ApplianceFanActivity. Its get and set go straight to
 * that activity's sqLiteDatabase property.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SqLiteDatabaseProperty(activity: ApplianceFanActivity) : MutablePropertyReference0Impl(activity, ApplianceFanActivity::class.java, "sqLiteDatabase", "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0) {

    override fun get(): Any? {
        return (receiver as ApplianceFanActivity).sqLiteDatabase
    }

    /**
     * A null or non-SQLiteDatabase value makes the cast throw.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceFanActivity).sqLiteDatabase = value as SQLiteDatabase
    }
}
