/*
 * Exposes a LightDetailActivity's sqLiteDatabase property as a readable and writable property
 * reference bound to that activity, so get and set act on its current field.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Get SqLite Database reference from onDestroy.
 */
class OnDestroySqLiteDatabaseReference(activity: LightDetailActivity) :
    MutablePropertyReference0Impl(
        activity, LightDetailActivity::class.java, "sqLiteDatabase",
        "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0
    ) {

    override fun get(): Any? {
        return (receiver as LightDetailActivity).sqLiteDatabase
    }

    /**
     * A null argument fails the non-null cast and throws.
     */
    override fun set(value: Any?) {
        (receiver as LightDetailActivity).sqLiteDatabase = value as SQLiteDatabase
    }

}
