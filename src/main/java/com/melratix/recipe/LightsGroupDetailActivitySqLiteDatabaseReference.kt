/*
 * Wraps the activity's sqLiteDatabase as a bound mutable property reference: get returns the
 * receiver's current database, and set casts the value to SQLiteDatabase?, so passing null clears
 * the field.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LightsGroupDetailActivitySqLiteDatabaseReference(activity: LightsGroupDetailActivity) : MutablePropertyReference0Impl(activity,
        LightsGroupDetailActivity::class.java, "sqLiteDatabase",
        "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0) {
    override fun get(): Any? {
        return (receiver as LightsGroupDetailActivity).sqLiteDatabase
    }

    override fun set(value: Any?) {
        (receiver as LightsGroupDetailActivity).sqLiteDatabase = value as SQLiteDatabase?
    }
}
