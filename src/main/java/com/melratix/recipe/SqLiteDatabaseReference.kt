/*
 * Exposes AddApplianceActivity.sqLiteDatabase as a mutable property reference bound to one
 * activity; get and set read and write that property on the receiver, and set casts its value to
 * SQLiteDatabase.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class SqLiteDatabaseReference(activity: AddApplianceActivity) :
    MutablePropertyReference0Impl(
        activity,
        AddApplianceActivity::class.java,
        "sqLiteDatabase",
        "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as AddApplianceActivity).sqLiteDatabase
    }

    override fun set(value: Any?) {
        (receiver as AddApplianceActivity).sqLiteDatabase = (value as SQLiteDatabase)
    }
}
