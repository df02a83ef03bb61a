/*
 * Gives read and write access to ChangeHubActivity's permissionDialog through a bound property
 * reference object, with the string naming the getter in JVM descriptor form.
 */
package com.melratix.recipe

import kotlin.jvm.internal.MutablePropertyReference0Impl

class ChangeHubActivityPermissionDialogReference(activity: ChangeHubActivity) :
    MutablePropertyReference0Impl(
        activity,
        ChangeHubActivity::class.java,
        "permissionDialog",
        "getPermissionDialog()Lcom/melratix/recipe/ChangeHubActivity\$PermissionDialog;",
        0
    ) {
    override fun get(): Any? {
        return (receiver as ChangeHubActivity).permissionDialog
    }

    /**
     * The non-null cast throws if null is passed.
     */
    override fun set(value: Any?) {
        (receiver as ChangeHubActivity).permissionDialog = value as ChangeHubActivity.PermissionDialog
    }
}
