/*
 * Extension returning a bound reference to MainFragmentAuto's sqLiteDatabase property.
 */
package com.melratix.recipe

fun MainFragmentAuto.sqLiteDatabaseReference() = ::sqLiteDatabase
