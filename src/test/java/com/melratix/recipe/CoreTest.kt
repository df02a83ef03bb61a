/*
 * Checks three core pieces. The first is RecipeApplication.refreshToken, which is given the saved
 * "id" preference under four conditions (none saved, a cached session, a failing pool, a pool
 * asking to sign in again), and each test checks that the callback always runs. The second is
 * SQLiteManager creating the schema and upgrading a version-1 database. The third is
 * BLECallbackManager's per-device write queue, driven through a connected ShadowBluetoothGatt and
 * read back through the last bytes written to it.
 */
package com.melratix.recipe

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.MutableLiveData
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.BLECallbackManager
import com.melratix.recipe.manager.BLEUUIDManager
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.BLEWriteModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGatt

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    /**
     * The app's preferences file, named after the package. refreshToken looks up the signed-in
     * user under "id" here.
     */
    private val prefs get() = RecipeApplication.context.getSharedPreferences(RecipeApplication.context.packageName, 0)

    @Before
    fun resetPool() {
        CognitoUserPool.resetStandIn()
    }

    @Test
    fun refreshTokenAnswersAtOnceWithoutSavedId() {
        assertTrue(RuntimeEnvironment.getApplication() is RecipeApplication)
        var answered = false
        // With no "id" saved, the callback must run before the call returns, since nothing is
        // idled before the assertion.
        RecipeApplication.refreshToken { answered = true }
        assertTrue(answered)
    }

    @Test
    fun refreshTokenLoadsTheCachedSessionBeforeAnswering() {
        // Two users are signed in, and bob is the later one. Saving ann's id must make
        // refreshToken load ann's cached session, the very object signedInUser returned, before it
        // answers.
        val signedIn = StandIns.signedInUser("ann@example.com", "password1")
        StandIns.signedInUser("bob@example.com", "password2")
        prefs.edit().putString("id", "ann@example.com").commit()
        var seen: String? = null
        RecipeApplication.refreshToken { seen = RecipeApplication.cognitoUserSession.username }
        StandIns.idle()
        assertEquals("ann@example.com", seen)
        assertSame(signedIn, RecipeApplication.cognitoUserSession)
    }

    @Test
    fun refreshTokenAnswersAndKeepsTheSessionWhenThePoolFails() {
        StandIns.signedInUser("ann@example.com", "password1")
        val before = StandIns.signedInUser("bob@example.com", "password2")
        // a password reset revokes ann's cached tokens, so the pool fails her next getSession
        val ann = RecipeApplication.cognitoUserPool.getUser("ann@example.com")
        // The reset uses the pool's latest code for ann. onFailure rethrows, so a failed reset
        // fails the test instead of passing silently.
        ann.forgotPasswordInBackground(object : ForgotPasswordHandler {
            override fun onSuccess() {}
            override fun getResetCode(continuation: ForgotPasswordContinuation) {
                continuation.setVerificationCode(CognitoUserPool.lastCodeFor("ann@example.com"))
                continuation.setPassword("password3")
                continuation.continueTask()
            }
            override fun onFailure(exception: Exception) = throw exception
        })
        StandIns.idle()
        prefs.edit().putString("id", "ann@example.com").commit()
        var answered = false
        RecipeApplication.refreshToken { answered = true }
        StandIns.idle()
        assertTrue(answered)
        // The failed getSession leaves the current session, bob's, in place.
        assertSame(before, RecipeApplication.cognitoUserSession)
    }

    @Test
    fun refreshTokenAnswersWhenThePoolAsksToSignInAgain() {
        // no session is cached for ann, so the pool asks for her sign-in details
        prefs.edit().putString("id", "ann@example.com").commit()
        var answered = false
        RecipeApplication.refreshToken { answered = true }
        StandIns.idle()
        assertTrue(answered)
    }

    @Test
    fun sqliteManagerCreatesTheTablesOfRecipeDb() {
        val db = SQLiteManager(RecipeApplication.context).writableDatabase
        val tables = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet()
        }
        // The insert fills only some account columns, so it checks that the created table accepts
        // such a row.
        assertTrue(tables.containsAll(listOf("account", "hub", "lightsGroup", "device", "appliance", "schedule", "notice")))
        db.execSQL("INSERT INTO account (id, mainHdx, hdxList, forceDR) VALUES (?, 0, '[]', 0)", arrayOf("ann@example.com"))
        assertEquals(1, db.rawQuery("SELECT * FROM account", null).use { it.count })
    }

    @Test
    fun upgradeFromVersionOneAddsForceDr() {
        val file = RecipeApplication.context.getDatabasePath("recipe.db")
        file.parentFile!!.mkdirs()
        // Builds a version-1 file whose account table has no forceDR column. Opening it through
        // SQLiteManager must then upgrade it.
        SQLiteDatabase.openOrCreateDatabase(file, null).use {
            it.execSQL("CREATE TABLE account (idx INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT NOT NULL UNIQUE, mainHdx INTEGER, mainTab INTEGER, hdxList TEXT, agreeDR BOOLEAN, pushDR BOOLEAN);")
            it.version = 1
        }
        val db = SQLiteManager(RecipeApplication.context).writableDatabase
        // getColumnIndex returns -1 for a missing column, so any index of 0 or more shows that the
        // upgrade added forceDR.
        assertTrue(db.rawQuery("SELECT * FROM account", null).use { it.getColumnIndex("forceDR") } >= 0)
    }

    /** A device whose service has the write and notify characteristics, connected through manager. */
    private fun connectedGatt(manager: BLECallbackManager): BluetoothGatt {
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")
        val gatt = ShadowBluetoothGatt.newInstance(device)
        val service = BluetoothGattService(BLEUUIDManager.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(BluetoothGattCharacteristic(BLEUUIDManager.WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
        service.addCharacteristic(BluetoothGattCharacteristic(BLEUUIDManager.NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0))
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).setGattCallback(manager)
        // Reports the connection straight to the manager, which then creates the write queue under
        // the device's address that the tests look up with !!.
        manager.onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED)
        return gatt
    }

    @Test
    fun queueHandsTheOfferedWritesOnInOrder() {
        val manager = BLECallbackManager(MutableLiveData())
        val gatt = connectedGatt(manager)
        val shadowGatt = shadowOf(gatt)
        // Both messages are offered before anything is read back, and the queue still holds 2
        // right after, so writing happens later and off this thread.
        val queue = manager.queueMap[gatt.device.address]!!
        queue.offer(BLEWriteModel(gatt, "CMD023"))
        queue.offer(BLEWriteModel(gatt, "CMD020"))
        assertEquals(2, queue.size)
        val written = mutableListOf<String>()
        val deadline = System.currentTimeMillis() + 10000
        while (queue.isNotEmpty() && System.currentTimeMillis() < deadline) {
            // Drops the first and last byte of each write. For example, "CMD023" goes out as 8
            // bytes and reads back as bytes 1 to 6. The same last write is seen on many polls, so
            // only a change is recorded.
            shadowGatt.latestWrittenBytes?.let { val s = String(it, 1, it.size - 2); if (written.lastOrNull() != s) written.add(s) }
            Thread.sleep(50)
        }
        // The loop ends on an empty queue or after 10 s, so this assertion is what catches a queue
        // that never drained.
        assertFalse(queue.isNotEmpty())
        assertEquals(listOf("CMD023", "CMD020"), written)
    }

    @Test
    fun aMessageOfTwoWholeChunksGoesAsTwoPackets() {
        val manager = BLECallbackManager(MutableLiveData())
        val gatt = connectedGatt(manager)
        val device = gatt.device
        // 33 characters and the newline make 34 bytes: packets of 17 and 17, then nothing more
        val message = "MSG020\r" + "a".repeat(26)
        val written = mutableListOf<String>()
        manager.queueMap[device.address]!!.offer(BLEWriteModel(gatt, message))
        val deadline = System.currentTimeMillis() + 10000
        while (manager.queueMap[device.address]!!.isNotEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(gatt).latestWrittenBytes?.let { val s = String(it); if (written.lastOrNull() != s) written.add(s) }
            Thread.sleep(50)
        }
        assertEquals(listOf("\u0011" + message.take(17), "\u0011" + message.drop(17) + "\n"), written)
    }
}
