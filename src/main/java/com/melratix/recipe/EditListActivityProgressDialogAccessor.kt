/*
 * Wraps an EditListActivity so that other classes can read and replace its progressDialog through
 * get and set.
 */
package com.melratix.recipe

/**
 * Accessor for the activity's progressDialog property.
 */
internal class EditListActivityProgressDialogAccessor(private val activity : EditListActivity) {
    fun get(): EditListActivity.ProgressDialog {
        return activity.progressDialog
    }

    fun set(progressDialog : EditListActivity.ProgressDialog) {
        activity.progressDialog = progressDialog
    }
}
