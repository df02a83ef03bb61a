/*
 * Builds and versions the on-device SQLite database recipe.db. SQLiteOpenHelper calls onCreate
 * once for a new database, which makes the seven tables. It calls onUpgrade when a stored database
 * has a lower version than DATABASE_VERSION. Rows in lightsGroup, device and schedule point at a
 * hub row through its integer hdx.
 */
package com.melratix.recipe.manager

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.sql.SQLException

/**
 * Raising this value makes SQLiteOpenHelper run onUpgrade on databases created with a lower
 * number.
 */
private const val DATABASE_VERSION = 2

class SQLiteManager(context: Context) :
    SQLiteOpenHelper(context, "recipe.db", null, DATABASE_VERSION) {
    override fun onCreate(sqLiteDatabase: SQLiteDatabase) {
        try {
            sqLiteDatabase.execSQL("CREATE TABLE account (idx INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL UNIQUE, mainHdx INTEGER, mainTab INTEGER, hdxList TEXT, agreeDR BOOLEAN, pushDR BOOLEAN, forceDR BOOLEAN);")
            sqLiteDatabase.execSQL("CREATE TABLE hub (hdx INTEGER PRIMARY KEY AUTOINCREMENT, hid TEXT, productId TEXT, gatewayId TEXT, editable BOOLEAN);")
            sqLiteDatabase.execSQL("CREATE TABLE lightsGroup (gdx INTEGER PRIMARY KEY AUTOINCREMENT, hdx INTEGER, gid TEXT, address TEXT, name TEXT, didList TEXT, contents TEXT, connectivity TEXT, sequence INTEGER, addOn TEXT, deletable BOOLEAN);")
            sqLiteDatabase.execSQL("CREATE TABLE device (ddx INTEGER PRIMARY KEY AUTOINCREMENT, hdx INTEGER, hid TEXT, did TEXT, address TEXT, type TEXT, name TEXT, contents TEXT, connectivity TEXT, sequence INTEGER, addOn TEXT);")
            // type is UNIQUE, so inserting a second row with the same type fails.
            sqLiteDatabase.execSQL("CREATE TABLE appliance (adx INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT NOT NULL UNIQUE, manufacturers TEXT, code TEXT);")
            sqLiteDatabase.execSQL("CREATE TABLE schedule (sdx INTEGER PRIMARY KEY AUTOINCREMENT, hdx INTEGER, sid TEXT, scheduleOrTimer TEXT, type TEXT, gidOrDid TEXT, name TEXT, contents TEXT, sequence INTEGER);")
            sqLiteDatabase.execSQL("CREATE TABLE notice (ndx INTEGER PRIMARY KEY AUTOINCREMENT, nid INTEGER, title Text, content TEXT, timestamp INTEGER);")
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // An upgrade from version 1 to 2 passes this check and adds forceDR, which onCreate
        // already defines for new databases.
        if (newVersion > oldVersion) {
            sqLiteDatabase.execSQL("ALTER TABLE account ADD COLUMN forceDR BOOLEAN;")
        }
    }

    override fun onOpen(db: SQLiteDatabase) {

    }
}
