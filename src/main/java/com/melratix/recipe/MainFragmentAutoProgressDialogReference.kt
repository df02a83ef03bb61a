/*
 * Extension returning a bound reference to MainFragmentAuto's progressDialog property.
 */
package com.melratix.recipe

fun MainFragmentAuto.progressDialogReference() = ::progressDialog
