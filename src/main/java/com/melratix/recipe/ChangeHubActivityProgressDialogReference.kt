/*
 * Gives read and write access to ChangeHubActivity's progressDialog through a bound property
 * reference object, with the string naming the getter in JVM descriptor form.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class ChangeHubActivityProgressDialogReference(activity: ChangeHubActivity) :
    MutablePropertyReference0Impl(
        activity,
        ChangeHubActivity::class.java,
        "progressDialog",
        "getProgressDialog()Lcom/melratix/recipe/ChangeHubActivity\$ProgressDialog;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as ChangeHubActivity).progressDialog
    }

    /**
     * The non-null cast throws if null is passed.
     */
    override fun set(value: Any?) {
        (receiver as ChangeHubActivity).progressDialog = value as ChangeHubActivity.ProgressDialog
    }
}
