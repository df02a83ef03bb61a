/*
 * Hosts the main screen: a four-tab bar tied to a pager of fragments, an add button whose
 * visibility and click target follow the selected tab, and two network calls made at startup.
 * onCreate clears notifications, builds the tabs, installs a pager adapter that caches one
 * fragment per page, and links tab and page selection in both directions. It then sends a version
 * check and registers the messaging token with the backend. Both requests go through the shared
 * request queue and carry a bearer header taken from the current user session. Activity results
 * switch back to the first tab for two result codes and are passed on to every attached fragment.
 */
package com.melratix.recipe

import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.material.tabs.TabLayout
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.FirebaseMessaging
import com.melratix.recipe.application.RecipeApplication

import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.item_tab.view.*

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Shows the add button with a fade-in only when it is currently gone, so repeated calls don't
     * restart the animation and an invisible (not gone) button stays as it is.
     */
    fun visiblePlus() {
        if (add.visibility == View.GONE) {
            add.visibility = View.VISIBLE
            add.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in))
        }
    }

    /**
     * Hides the add button at once and drops any fade-in still attached to it; the tab listener
     * repeats these same two steps when the fourth tab is selected.
     */
    fun invisiblePlus() {
        add.clearAnimation()
        add.visibility = View.GONE
    }

    /**
     * Splits both strings on every non-digit character and compares the pieces in order as
     * integers, returning 1 or -1 at the first difference. Pieces of current that aren't numbers,
     * such as empty pieces from adjacent separators, are skipped. Pieces missing from version
     * count as 0. Example: current "1.10.0" and version "1.9.2" give 1 = 1, then 10 > 9, so the
     * result is 1.
     */
    private fun compareToVersion(current: String, version: String): Int {

        val versionSplit = version.split("[^0-9]".toRegex())
        val currentSplit = current.split("[^0-9]".toRegex())
        currentSplit.forEachIndexed { index, s ->
            s.toIntOrNull()?.let {
                val v = (versionSplit.getOrNull(index)?.toIntOrNull() ?: 0)
                when {
                    it < v -> return -1
                    it > v -> return 1
                    else -> {

                    }
                }
            }
        }

        // Reached only when no numeric piece differs, and plain String.compareTo can return any
        // sign and size. For example, "1.2" against "1.2.0" matches on 1 and 2 and then returns a
        // negative value, because "1.2" is a prefix of "1.2.0".
        return current.compareTo(version)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Clears every notification this app has posted whenever the main screen is created.
        val notificationManager = this.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()

        val context: Context = this

        // Each tab uses a custom view inflated from the same item layout with its own icon and
        // label. Only this first label is given the highlight color by hand, because TabLayout
        // selects the first tab added before the selection listener below is attached.
        val homeTabView = View.inflate(context, R.layout.item_tab, null)
        homeTabView.tab_icon.setBackgroundResource(R.drawable.tab_home)
        homeTabView.tab_text.text = getString(R.string.home)
        homeTabView.tab_text.setTextColor(Color.parseColor("#775BEF"))
        tabLayout.addTab(tabLayout.newTab().setCustomView(homeTabView))

        val autoTabView = View.inflate(context, R.layout.item_tab, null)
        autoTabView.tab_icon.setBackgroundResource(R.drawable.tab_auto)
        autoTabView.tab_text.text = getString(R.string.auto_abbreviation)
        tabLayout.addTab(tabLayout.newTab().setCustomView(autoTabView))

        val energyTabView = View.inflate(context, R.layout.item_tab, null)
        energyTabView.tab_icon.setBackgroundResource(R.drawable.tab_energy)
        energyTabView.tab_text.text = getString(R.string.energy)
        tabLayout.addTab(tabLayout.newTab().setCustomView(energyTabView))

        val myInfoTabView = View.inflate(context, R.layout.item_tab, null)
        myInfoTabView.tab_icon.setBackgroundResource(R.drawable.tab_my_info)
        myInfoTabView.tab_text.text = getString(R.string.my_info_abbreviation)
        tabLayout.addTab(tabLayout.newTab().setCustomView(myInfoTabView))

        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        // With four pages, a limit of three on each side keeps every page's fragment alive, so
        // switching tabs does not destroy and rebuild them.
        viewPager.offscreenPageLimit = 3
        // With this behavior flag only the visible page's fragment is moved to resumed, while the
        // other kept pages stay started.
        viewPager.adapter = object : FragmentStatePagerAdapter(
            supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT
        ) {

            // One cached instance per page: getItem creates each one the first time it is asked
            // for and returns the same object afterwards.
            var mainFragmentHome: MainFragmentHome? = null
            var mainFragmentAuto: MainFragmentAuto? = null
            var mainFragmentEnergy: MainFragmentEnergy? = null
            var mainFragmentInfo: MainFragmentInfo? = null

            // Positions 0 to 3 map to home, auto, energy and info in tab order; any other position
            // gets a new empty Fragment that is not cached.
            override fun getItem(position: Int): Fragment {
                when (position) {
                    0 -> {
                        if (mainFragmentHome == null) {
                            mainFragmentHome = MainFragmentHome()

                            if (mainFragmentHome!!.isAdded) {
                                supportFragmentManager.beginTransaction()
                                    .remove(mainFragmentHome!!)
                                mainFragmentHome = MainFragmentHome()
                            }
                            supportFragmentManager.beginTransaction()
                                .add(mainFragmentHome!!, "mainFragmentHome")
                            supportFragmentManager.beginTransaction().addToBackStack(null)
                            supportFragmentManager.beginTransaction().commitAllowingStateLoss()
                            supportFragmentManager.beginTransaction().commit()
                        }
                        return mainFragmentHome!!
                    }
                    1 -> {
                        if (mainFragmentAuto == null) {
                            mainFragmentAuto = MainFragmentAuto()

                            if (mainFragmentAuto!!.isAdded) {
                                supportFragmentManager.beginTransaction()
                                    .remove(mainFragmentAuto!!)
                                mainFragmentAuto = MainFragmentAuto()
                            }
                            supportFragmentManager.beginTransaction()
                                .add(mainFragmentAuto!!, "mainFragmentAuto")
                            supportFragmentManager.beginTransaction().addToBackStack(null)
                            supportFragmentManager.beginTransaction().commitAllowingStateLoss()
                            supportFragmentManager.beginTransaction().commit()
                        }
                        return mainFragmentAuto!!
                    }
                    2 -> {
                        if (mainFragmentEnergy == null) {
                            mainFragmentEnergy = MainFragmentEnergy()

                            if (mainFragmentEnergy!!.isAdded) {
                                supportFragmentManager.beginTransaction()
                                    .remove(mainFragmentEnergy!!)
                                mainFragmentEnergy = MainFragmentEnergy()
                            }
                            supportFragmentManager.beginTransaction()
                                .add(mainFragmentEnergy!!, "mainFragmentEnergy")
                            supportFragmentManager.beginTransaction().addToBackStack(null)
                            supportFragmentManager.beginTransaction().commitAllowingStateLoss()
                            supportFragmentManager.beginTransaction().commit()
                        }
                        return mainFragmentEnergy!!
                    }
                    3 -> {
                        if (mainFragmentInfo == null) {
                            mainFragmentInfo = MainFragmentInfo()

                            if (mainFragmentInfo!!.isAdded) {
                                supportFragmentManager.beginTransaction()
                                    .remove(mainFragmentInfo!!)
                                mainFragmentInfo = MainFragmentInfo()
                            }
                            supportFragmentManager.beginTransaction()
                                .add(mainFragmentInfo!!, "mainFragmentInfo")
                            supportFragmentManager.beginTransaction().addToBackStack(null)
                            supportFragmentManager.beginTransaction().commitAllowingStateLoss()
                            supportFragmentManager.beginTransaction().commit()
                        }
                        return mainFragmentInfo!!
                    }
                }
                return Fragment()
            }

            // The page count follows the tab count, four here, so a new tab needs a matching
            // branch in getItem or its page comes back as an empty fragment.
            override fun getCount(): Int {
                return tabLayout.tabCount
            }
        }
        // The two listeners keep tabs and pages in step both ways: a swipe selects the matching
        // tab, and a tab tap moves the pager.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(object :
            TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            // Highlights the selected label, jumps to the page without a scroll animation and sets
            // the title. It then shows the add button on the first two tabs and hides it on the
            // fourth; on the third tab the button keeps whatever state it had.
            override fun onTabSelected(tab: TabLayout.Tab) {
                tab?.customView?.findViewById<TextView>(R.id.tab_text)
                    ?.setTextColor(Color.parseColor("#775BEF"))
                val position = tab.position

                viewPager.setCurrentItem(position,false)
                when(position) {
                    0 -> titleText.text  = getString(R.string.home)
                    1 -> titleText.text  = getString(R.string.auto)
                    2 -> titleText.text  = getString(R.string.energy)
                    3 -> titleText.text  = getString(R.string.my_info)
                }

                if(position==0 || position==1) {
                    if(add.visibility == View.GONE) {
                        add.visibility = View.VISIBLE
                        add.startAnimation(AnimationUtils.loadAnimation(this@MainActivity, R.anim.fade_in))
                    }
                }
                else if(position==3) {
                    add.clearAnimation()
                    add.visibility = View.GONE
                }
            }

            // Puts the grey label color back on the tab that loses selection, so only one label is
            // highlighted at a time.
            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab?.customView?.findViewById<TextView>(R.id.tab_text)
                    ?.setTextColor(Color.parseColor("#979797"))
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        }
        )

        // Sends the tap to the current page's fragment, found by its tag. If no fragment carries
        // that tag, the nullable cast and safe call do nothing, and the fourth tab has no branch
        // at all.
        add.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                when(tabLayout.selectedTabPosition) {
                    0 -> {
                        (supportFragmentManager.findFragmentByTag("mainFragmentHome") as MainFragmentHome?)?.add()
                    }
                    1 -> {
                        (supportFragmentManager.findFragmentByTag("mainFragmentAuto") as MainFragmentAuto?)?.add()
                    }
                    2 -> {
                        (supportFragmentManager.findFragmentByTag("mainFragmentEnergy") as MainFragmentEnergy?)?.add()
                    }
                }
            }
        })

        // Posts to the version endpoint. When the reply has status 200 and Data holds
        // androidAvailable, that value is compared with the installed versionName. Only when the
        // available version is newer (result 1) does it show a toast and open the store page.
        // Other statuses, missing keys and network errors produce no visible effect.
        fun checkVersion() {
            if("PROD" != "PROD")
                return
            val request = object :
                StringRequest(Method.POST, "https://api.recipe-vendor.example/prod/system/versionchk",
                    Response.Listener { s ->
                        val json = JSONObject(s)
                        if(json.has("ResponseStatus") && json.getInt("ResponseStatus") == 200) {
                            val data = json.getJSONObject("Data")
                            if(data.has("androidAvailable")) {
                                val appVersionNew = data.getString("androidAvailable")
                                val pInfo = this@MainActivity.packageManager.getPackageInfo(packageName,0)
                                val appVersionCur = pInfo.versionName

                                if(compareToVersion(appVersionNew,appVersionCur)==1) {
                                    Toast.makeText(this, getString(R.string.toast_force_app_update),Toast.LENGTH_SHORT).show()
                                    try {
                                        // The market scheme opens the store app; when no activity
                                        // can handle it, the ActivityNotFoundException leads to
                                        // the same page opened as a web address.
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)))
                                    } catch (e: ActivityNotFoundException) {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
                                    }

                                }
                            }
                        }
                    },
                    Response.ErrorListener { }) {

                // Headers are built each time Volley asks for them, so the bearer token is read
                // from the session at send time, not when the request object is created.
                override fun getHeaders(): Map<String, String> {
                    val params = HashMap<String, String>()
                    val jwtToken = RecipeApplication.cognitoUserSession.accessToken.jwtToken
                    params["Authorization"] = "Bearer " + jwtToken
                    params["Content-Type"] = "application/json"
                    return params
                }
            }
            // Sets a 20-second timeout with zero retries, so a slow or failed request is given up
            // after one attempt.
            request.retryPolicy = DefaultRetryPolicy(
                20000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            )
            // The request goes to the app's one request queue.
            RecipeApplication.requestQueue.add(request)
        }
        checkVersion()

        FirebaseMessaging.getInstance().isAutoInitEnabled = true

        // Asks for the instance ID. Only when the task succeeds and returns a non-null token is
        // the registration block handed to RecipeApplication.refreshToken; failures are dropped.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object: OnCompleteListener<InstanceIdResult> {
            override fun onComplete(task: Task<InstanceIdResult>) {
                if(task.isComplete && task.isSuccessful) {
                    val result = task.result
                    var token: String? = result?.token
                    if(token != null) {
                        RecipeApplication.refreshToken {
                            // The JSON wraps the HTTP method, a path and an inner body with the
                            // token and platform. It is posted to a single endpoint that receives
                            // the target path inside the payload instead of in the URL.
                            val json = JSONObject()
                            json.put("method", "POST")
                            json.put("path", "/v1/noti/registerToken")
                            val body = JSONObject()
                            body.put("token", token)
                            body.put("platform", "android")
                            json.put("body", body)
                            val request = object :
                                JsonObjectRequest(Method.POST, "https://api.recipe-vendor.example/prod/dr", json,
                                    Response.Listener { },
                                    Response.ErrorListener { }) {

                                override fun getHeaders(): Map<String, String> {
                                    val params = HashMap<String, String>()
                                    val jwtToken = RecipeApplication.cognitoUserSession.accessToken.jwtToken
                                    params["Authorization"] = "Bearer " + jwtToken
                                    params["Content-Type"] = "application/json"
                                    return params
                                }
                            }
                            // Same 20-second, no-retry policy as the version check; the empty
                            // listeners mean the outcome of the registration is not checked.
                            request.retryPolicy = DefaultRetryPolicy(
                                20000,
                                0,
                                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
                            )
                            RecipeApplication.requestQueue.add(request)
                        }
                    }
                }
            }
        })
    }

    /**
     * Handles results of activities started from this screen and its fragments.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Either of these two result codes sends the user back to the first tab; every other code
        // leaves the selection unchanged.
        if (resultCode == 111 || resultCode == 222) {
            tabLayout.getTabAt(0)?.select()
        }
        // Passes the result to every fragment the manager holds, not only the visible page, so
        // each page sees every result code, including ones it didn't request.
        supportFragmentManager.fragments.forEach {
            it.onActivityResult(requestCode,resultCode,data)
        }
    }
}
