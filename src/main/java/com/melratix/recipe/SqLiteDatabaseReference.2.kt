/*
 * Wraps the sqLiteDatabase property of one ApplianceBlindActivity as a mutable property reference
 * bound to that activity; get may return null.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

class SqLiteDatabaseReference(activity: ApplianceBlindActivity) : MutablePropertyReference0Impl(activity, ApplianceBlindActivity::class.java, "sqLiteDatabase", "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0) {

    override fun get(): Any? {
        return (receiver as ApplianceBlindActivity).sqLiteDatabase
    }

    /**
     * A null value or anything other than an SQLiteDatabase makes set throw.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceBlindActivity).sqLiteDatabase = value as SQLiteDatabase
    }

}
