/*
 * Extension returning a bound reference to MainFragmentAuto's oneButtonDialog property.
 */
package com.melratix.recipe

fun MainFragmentAuto.oneButtonDialogReference() = ::oneButtonDialog
