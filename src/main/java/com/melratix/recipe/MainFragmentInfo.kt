/*
 * Inflates the info tab, wiring two rows to open other activities and a third to a sign-out
 * routine that runs entirely inside the click. Sign-out reads the stored user id from the
 * package's shared preferences and looks up that account's mainHdx in SQLite. It then deletes the
 * rows keyed by that value from four tables, plus the account row, and signs the user out of the
 * Cognito pool. Finally it clears the preferences and restarts at the login screen, so the id has
 * to be read before the preferences are wiped.
 */
package com.melratix.recipe

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.firebase.messaging.FirebaseMessaging
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.widget.WidgetRemoteViewsFactory

/**
 * Tab 3 of MainActivity, "My info": the notices, the password change, and signing out.
 */
class MainFragmentInfo : Fragment() {
    lateinit var mainActivity: MainActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The cast throws if the host is not MainActivity, and signOut depends on this field,
        // which is only set once onCreateView has run.
        mainActivity = activity as MainActivity
        val layout = inflater.inflate(R.layout.fragment_main_info, container, false)
        layout.findViewById<View>(R.id.notices).setOnClickListener {
            startActivity(Intent(mainActivity, NoticesActivity::class.java))
        }
        layout.findViewById<View>(R.id.changePassword).setOnClickListener {
            startActivity(Intent(mainActivity, ChangePasswordActivity::class.java))
        }
        layout.findViewById<View>(R.id.signOut).setOnClickListener { signOut() }
        return layout
    }

    /**
     * Wipes this user's local data and signs out, as MainFragmentHome does when the server no
     * longer knows the user, then goes back to the login screen.
     */
    private fun signOut() {
        (mainActivity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        val preference = mainActivity.getSharedPreferences(mainActivity.packageName, Context.MODE_PRIVATE)
        // The id is read before the preferences are cleared further down, because the query, the
        // deletes and the pool sign-out all need it.
        val userId = preference.getString("id", "").toString()
        // use closes the helper even if a query or delete throws.
        SQLiteManager(mainActivity).use { sqLiteManager ->
            val sqLiteDatabase = sqLiteManager.writableDatabase
            // This stays 0 when no account row matches, so the deletes below then target hdx 0.
            var mainHdx = 0
            sqLiteDatabase.rawQuery("SELECT mainHdx FROM account WHERE id = ?", arrayOf(userId)).use {
                if (it.moveToFirst()) mainHdx = it.getInt(0)
            }
            // Only rows whose hdx equals the account's mainHdx go; for example, a mainHdx of 5
            // deletes rows where hdx = "5" in each table.
            for (table in arrayOf("lightsGroup", "device", "schedule", "hub")) {
                sqLiteDatabase.delete(table, "hdx = ?", arrayOf(mainHdx.toString()))
            }
            sqLiteDatabase.delete("account", "id = ?", arrayOf(userId))
        }
        RecipeApplication.cognitoUserPool.getUser(userId).signOut()
        preference.edit().clear().apply()
        WidgetRemoteViewsFactory.callEvent(mainActivity, "refresh")
        FirebaseMessaging.getInstance().isAutoInitEnabled = false
        // The runnable runs on a new thread, so the click does not wait on it.
        Thread(DeleteInstanceIdRunnable).start()
        Intent(mainActivity, LoginActivity::class.java)
            .apply { flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP }
            .also { intent ->
                mainActivity.startActivityForResult(intent, 0)
                // overridePendingTransition only takes effect right after the activity is started,
                // and finish() then removes MainActivity so Back does not return to it.
                mainActivity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                mainActivity.finish()
            }
    }
}
