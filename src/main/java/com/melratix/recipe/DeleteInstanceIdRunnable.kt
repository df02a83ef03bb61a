/*
 * Deletes this app's Firebase instance ID each time the singleton runs.
 */
package com.melratix.recipe

import com.google.firebase.iid.FirebaseInstanceId

object DeleteInstanceIdRunnable : Runnable {
    override fun run() {
        FirebaseInstanceId.getInstance().deleteInstanceId()
    }
}
