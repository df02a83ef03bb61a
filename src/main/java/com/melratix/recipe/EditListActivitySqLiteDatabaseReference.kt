/*
 * Bound, mutable property reference to an EditListActivity's sqLiteDatabase; get and set read and
 * write that property on the activity it was given.
 */
package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class EditListActivitySqLiteDatabaseReference(activity: EditListActivity) :
    MutablePropertyReference0Impl(
        activity,
        EditListActivity::class.java,
        "sqLiteDatabase",
        "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;",
        0
    ) {
    override fun get(): Any? {
        return (this.receiver as EditListActivity).sqLiteDatabase
    }

    /**
     * A null value fails the non-null cast with an exception.
     */
    override fun set(value: Any?) {
        (this.receiver as EditListActivity).sqLiteDatabase = value as SQLiteDatabase
    }
}
