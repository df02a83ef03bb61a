/*
 * Shows notices kept in a local SQLite table and keeps that table in step with a remote notice
 * list. Each resume first renders the table into the list view and into noticeModel, then fetches
 * from the server. The server response deletes local rows the server no longer lists, updates rows
 * whose nid matches, inserts the rest, and renders the table again. The sync decides by comparing
 * against noticeModel, which the database render fills. A non-cancelable progress dialog covers
 * each server round trip, and swipe-to-refresh starts another sync. The database is opened in
 * onCreate and closed in onDestroy, and the server callback checks that it is still open.
 */
package com.melratix.recipe

import android.animation.LayoutTransition
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.android.volley.toolbox.StringRequest

import com.melratix.recipe.application.RecipeApplication
import com.melratix.recipe.manager.SQLiteManager
import com.melratix.recipe.model.NoticeModel

import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.nio.charset.Charset
import android.database.SQLException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_notices.*

import org.json.JSONObject

class NoticesActivity : AppCompatActivity() {
    private lateinit var sqLiteManager: SQLiteManager
    private lateinit var sqLiteDatabase: SQLiteDatabase
    /**
     * Holds the rows from the latest database render, in query order; the server sync reads it to
     * choose between delete, update and insert, and never changes it itself.
     */
    val noticeModel: MutableList<NoticeModel> = mutableListOf()

    /**
     * Rebuilds both the view list and noticeModel from the query, clearing each first so repeated
     * calls do not duplicate items; an SQLException is only printed, leaving whatever was added
     * before it.
     */
    @SuppressLint("InflateParams")
    fun refreshByDatabase() {
        try {
            sqLiteDatabase.rawQuery(getString(R.string.query_select_notice), null).use { cursor ->
                noticeList.removeAllViews()
                noticeModel.clear()
                while (cursor.moveToNext()) {
                    val ndx = cursor.getInt(cursor.getColumnIndex("ndx"))
                    val nid = cursor.getInt(cursor.getColumnIndex("nid"))
                    val title = cursor.getString(cursor.getColumnIndex("title"))
                    val content = cursor.getString(cursor.getColumnIndex("content"))
                    val timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"))
                    noticeModel.add(NoticeModel(ndx, nid, title, content, timestamp))
                    // Each row gets a fresh item view, inflated with no parent, which the
                    // InflateParams suppression above refers to.
                    val noticeView = View.inflate(this, R.layout.item_notice, null)
                    val titleView: TextView = noticeView.findViewById(R.id.title)
                    titleView.text = title
                    val contentView: TextView = noticeView.findViewById(R.id.content)
                    contentView.text = content
                    // The stored timestamp is read as epoch milliseconds in the device's default
                    // time zone, so 0 shows as 1970-01-01 in UTC but as 1969-12-31 west of it.
                    val sdf = SimpleDateFormat("yyyy-MM-dd")
                    val calendar = Calendar.getInstance()
                    calendar.timeInMillis = timestamp
                    val completeDate = sdf.format(calendar.time)
                    val timestampView: TextView = noticeView.findViewById(R.id.timestamp)
                    timestampView.text = completeDate
                    val contentCon: LinearLayout = noticeView.findViewById(R.id.contentCon)
                    // Tapping a notice collapses it, or expands it and collapses all others
                    noticeView.setOnClickListener{
                        if (contentCon.visibility == View.VISIBLE) {
                            contentCon.visibility = View.GONE
                        } else {
                            // View does not override equals, so only the tapped item's own
                            // container matches and stays visible.
                            for (noticeIndex in 0 until noticeList.childCount) {
                                val listItem = noticeList.getChildAt(noticeIndex)
                                val itemConView: LinearLayout = listItem.findViewById(R.id.contentCon)
                                if (itemConView == contentCon) {
                                    contentCon.visibility = View.VISIBLE
                                } else {
                                    itemConView.visibility = View.GONE
                                }
                            }
                        }
                    }
                    noticeList.addView(noticeView)
                }
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        }
    }

    /**
     * Shows the progress dialog, then builds and queues the request inside the token refresh
     * callback, so the Authorization header is read after the refresh.
     */
    private fun refreshByServer() {
        showInfinityProgress()
        RecipeApplication.refreshToken{
            val refreshUrl = "https://api.notice-service.example/prod/notices"
            val stringRequest = object : StringRequest(Request.Method.GET, refreshUrl, { response ->
                if (!::sqLiteDatabase.isInitialized || !sqLiteDatabase.isOpen) {
                    dismissInfinityProgress()
                    Toast.makeText(this, getString(R.string.toast_refresh_notice_fail), Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    val cv = ContentValues()
                    val responseJson = JSONObject(response)
                    // Only a ResponseStatus of 200 in the body triggers the sync; any other body
                    // just dismisses the dialog and leaves the list as it was.
                    if (responseJson.has("ResponseStatus")) {
                        val responseStatus = responseJson.getInt("ResponseStatus")
                        if (responseStatus == HttpURLConnection.HTTP_OK) {
                            val jsonArray = responseJson.getJSONArray("Data")
                            // Remove local notices that the server no longer lists
                            if (noticeModel.size == 0) {
                                noticeModel.clear()
                                sqLiteDatabase.delete("notice", null, null)
                            } else {
                                // For each local notice, its nid is searched among the server's
                                // index values and the row is deleted by ndx if it is absent; with
                                // local nids 3 and 5 and server indexes 5 and 7, the row with nid
                                // 3 is deleted.
                                for (noticeIndex in 0 until noticeModel.size) {
                                    if (noticeModel.getOrNull(noticeIndex) != null) {
                                        val ndx = noticeModel[noticeIndex].ndx
                                        val nid = noticeModel[noticeIndex].nid
                                        var isExist = false
                                        for (jsonIndex in 0 until jsonArray.length()) {
                                            if (nid == jsonArray.getJSONObject(jsonIndex).getInt("index")) {
                                                isExist = true
                                            }
                                        }
                                        if (!isExist) {
                                            sqLiteDatabase.delete("notice", "ndx = $ndx", null)
                                        }
                                    }
                                }
                            }
                            // Update known notices, insert new ones
                            for (jsonIndex in 0 until jsonArray.length()) {
                                val noticeObj = jsonArray.getJSONObject(jsonIndex)
                                val nid = noticeObj.getInt("index")
                                var isExist = false
                                for (noticeIndex in 0 until noticeModel.size) {
                                    if (noticeModel.getOrNull(noticeIndex) != null) {
                                        if (nid == noticeModel.get(noticeIndex).nid) {
                                            isExist = true
                                            break
                                        }
                                    }
                                }
                                // The same ContentValues is reused for every server item, so it is
                                // cleared to drop the previous item's values.
                                cv.clear()
                                cv.put("nid", nid)
                                cv.put("title", noticeObj.getString("title"))
                                cv.put("content", noticeObj.getString("content"))
                                // createdAt is stored unchanged, and refreshByDatabase later
                                // formats it as milliseconds.
                                cv.put("timestamp", noticeObj.getLong("createdAt"))
                                if (isExist) {
                                    sqLiteDatabase.update("notice", cv, "nid = $nid", null)
                                } else {
                                    sqLiteDatabase.insert("notice", null, cv)
                                }
                            }
                            // Re-rendering refreshes both the view and noticeModel from the synced
                            // table, ready for the next sync.
                            refreshByDatabase()
                        }
                    }
                    dismissInfinityProgress()
                }
            }, {
                dismissInfinityProgress()
                Toast.makeText(this, getString(R.string.toast_refresh_notice_fail), Toast.LENGTH_SHORT).show()
                finish()
            }) {
                // Sends the session's access token as a bearer token on every attempt.
                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    headers["Authorization"] = "Bearer " + RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    headers["Content-Type"] = "application/json"
                    return headers
                }
                // Decodes the body as UTF-8 no matter what charset the response headers name,
                // falling back to the default parsing if decoding throws.
                override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
                    return try {
                        val utf8String = String(
                            response.data, Charset.forName("UTF-8")
                        )
                        Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response))
                    } catch (e: UnsupportedEncodingException) {
                        super.parseNetworkResponse(response)
                    }
                }
            }
            // Waits up to 20 seconds and makes no retries, so a slow or failed request goes
            // straight to the error listener.
            stringRequest.retryPolicy = DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            RecipeApplication.requestQueue.add(stringRequest)
        }
    }

    /**
     * Created on first use and reused for the life of the activity.
     */
    private lateinit var progressDialog: ProgressDialog
    /**
     * Posts to the UI thread so it is safe to call from any callback, and skips showing while the
     * activity is finishing or when already shown.
     */
    private fun showInfinityProgress() {
        runOnUiThread {
            if (!::progressDialog.isInitialized) {
                progressDialog = ProgressDialog(this)
            }
            if (!isFinishing && !progressDialog.isShowing) {
                progressDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                progressDialog.ownerActivity = this
                progressDialog.setCancelable(false)
                progressDialog.show()
            }
        }
    }
    /**
     * runOnUiThread runs at once when already on the UI thread, so a call just before finish()
     * still dismisses the dialog.
     */
    fun dismissInfinityProgress() {
        runOnUiThread {
            if (!isFinishing) {
                if (::progressDialog.isInitialized && progressDialog.isShowing) {
                    progressDialog.dismiss()
                }
            }
        }
    }
    /**
     * Untitled dialog sized to its content, whose indeterminate spinner is tinted color4 with
     * SRC_IN so only the spinner's own pixels take the colour.
     */
    inner class ProgressDialog(context: Context) : Dialog(context) {
        init {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.dialog_progress)
            window?.setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val progressBar: ProgressBar = findViewById(R.id.progressBar)
            progressBar.indeterminateDrawable.colorFilter = PorterDuffColorFilter(
                ContextCompat.getColor(context, R.color.color4),
                PorterDuff.Mode.SRC_IN
            )
        }
    }

    /**
     * Runs on every return to the foreground, so each resume shows cached notices at once and then
     * starts a network sync.
     */
    override fun onResume() {
        super.onResume()
        refreshByDatabase()
        refreshByServer()
    }

    @SuppressLint("InflateParams")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plays the slide-in animation when the screen opens; finish() plays the reverse.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notices)

        sqLiteManager = SQLiteManager(this)
        sqLiteDatabase = sqLiteManager.writableDatabase

        back.setOnClickListener{
            finish()
        }

        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimaryDark)
        // The 30 dp offset is converted to pixels for the current screen density.
        swipeRefresh.setProgressViewOffset(true, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30f, resources.displayMetrics).toInt())
        swipeRefresh.setOnRefreshListener {
            // The swipe spinner is stopped at once because the progress dialog shows the sync's
            // progress instead.
            swipeRefresh.isRefreshing = false
            refreshByServer()
        }

        // Pull-to-refresh is only enabled while the list is scrolled to the top
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            scrollView.setOnScrollChangeListener(NestedScrollView.OnScrollChangeListener{ _, _, scrollY, _, _ ->
                if (scrollY == 0) {
                    swipeRefresh.isRefreshing = false
                    swipeRefresh.isEnabled = true
                } else if (swipeRefresh.isEnabled) {
                    swipeRefresh.isEnabled = false
                }
            })
        } else {
            scrollView.viewTreeObserver.addOnScrollChangedListener{
                if (scrollView.scrollY == 0) {
                    swipeRefresh.isRefreshing = false
                    swipeRefresh.isEnabled = true
                } else if (swipeRefresh.isEnabled) {
                    swipeRefresh.isEnabled = false
                }
            }
        }

        // Animating CHANGING lets the list resize smoothly over 100 ms when a notice's content
        // expands or collapses.
        val layoutTransition = LayoutTransition()
        layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
        layoutTransition.setDuration(100)
        noticeList.layoutTransition = layoutTransition
    }

    /**
     * Every exit, including the error paths of the sync, plays the slide-out animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }

    /**
     * After this the server callback sees a closed database and finishes instead of writing.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (::sqLiteDatabase.isInitialized) {
            if (sqLiteDatabase.isOpen) {
                sqLiteDatabase.close()
            }
        }
        sqLiteManager.close()
    }
}
