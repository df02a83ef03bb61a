/*
 * Bound mutable property reference to a MainFragmentHome's sqLiteDatabase: get reads the field,
 * and set writes it back after a cast, so a null or non-database value makes set throw.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class GroupDatabaseProperty(home: MainFragmentHome)
    : MutablePropertyReference0Impl(home, MainFragmentHome::class.java,
        "sqLiteDatabase", "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;",0) {

    override fun get(): Any? {
        return (receiver as MainFragmentHome).sqLiteDatabase
    }

    override fun set(value: Any?) {
        (receiver as MainFragmentHome).sqLiteDatabase = value as SQLiteDatabase
    }

}
