/*
 * Exposes the fragment's progressDialog as a property that reads and writes straight through to
 * the fragment's own field.
 */
package com.melratix.recipe

class MainFragmentAutoProgressDialogProperty(private val fragment: MainFragmentAuto) {
    var progressDialog: MainFragmentAuto.ProgressDialog
        get() = fragment.progressDialog
        set(value) {
            fragment.progressDialog = value
        }
}
