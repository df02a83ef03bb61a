/*
 * A bound, mutable reference to the activity's sqLiteDatabase property: get reads the database
 * through the receiver activity, and set replaces it.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

class SqLiteDatabaseProperty(activity: ApplianceTvActivity) : MutablePropertyReference0Impl(activity,
        ApplianceTvActivity::class.java,
        "sqLiteDatabase",
        "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;",
        0
) {
    override fun get(): Any? {
        return (receiver as ApplianceTvActivity).sqLiteDatabase
    }

    /**
     * A value that is not an SQLiteDatabase fails the cast with ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceTvActivity).sqLiteDatabase = value as SQLiteDatabase
    }
}
