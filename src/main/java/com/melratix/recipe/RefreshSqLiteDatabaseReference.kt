/*
 * Wraps the sqLiteDatabase property of one ApplianceBlindActivity as a mutable property reference;
 * get may return null when the activity holds no database.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

class RefreshSqLiteDatabaseReference(activity: ApplianceBlindActivity) : MutablePropertyReference0Impl(activity, ApplianceBlindActivity::class.java, "sqLiteDatabase", "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0) {

    override fun get(): Any? {
        return (receiver as ApplianceBlindActivity).sqLiteDatabase
    }

    /**
     * Passing null throws, so set can't clear the property.
     */
    override fun set(value: Any?) {
        (receiver as ApplianceBlindActivity).sqLiteDatabase = value as SQLiteDatabase
    }

}
