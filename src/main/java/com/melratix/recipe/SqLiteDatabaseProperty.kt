/*
 * Exposes AddTimerActivity's sqLiteDatabase as a mutable property reference, casting the stored
 * receiver in get and set.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

class SqLiteDatabaseProperty(activity: AddTimerActivity) : MutablePropertyReference0Impl(
    activity, AddTimerActivity::class.java, "sqLiteDatabase", "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0
) {
    override fun get(): Any? =
        (receiver as AddTimerActivity).sqLiteDatabase


    override fun set(value: Any?) {
        (receiver as AddTimerActivity).sqLiteDatabase = value as SQLiteDatabase
    }

}
