/*
 * Bound mutable property reference to the sqLiteDatabase field of the given MainFragmentHome; get
 * returns the field as is, while set casts its argument, so null or another type throws.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class JsonListenerDatabaseProperty(home: MainFragmentHome)
    : MutablePropertyReference0Impl(home, MainFragmentHome::class.java,
            "sqLiteDatabase", "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;",0) {

    override fun get(): Any? {
        return (receiver as MainFragmentHome).sqLiteDatabase
    }

    override fun set(value: Any?) {
        (receiver as MainFragmentHome).sqLiteDatabase = value as SQLiteDatabase
    }

}
