package com.melratix.recipe

import android.database.sqlite.SQLiteDatabase
import kotlin.jvm.internal.MutablePropertyReference0Impl

// Property reference to MainFragmentEnergy.sqLiteDatabase
internal class MainFragmentEnergyRefreshByServer1DeviceStringRequest2JsonRequest2JsonRequest221(energy: MainFragmentEnergy) : MutablePropertyReference0Impl(energy, MainFragmentEnergy::class.java, "sqLiteDatabase", "getSqLiteDatabase()Landroid/database/sqlite/SQLiteDatabase;", 0) {

    override fun get() = (this.receiver as MainFragmentEnergy).sqLiteDatabase

    /**
     * The value is cast to SQLiteDatabase, so null or any other type throws.
     */
    override fun set(value: Any?) {
        (this.receiver as MainFragmentEnergy).sqLiteDatabase = value as SQLiteDatabase
    }
}
