/*
 * Shows one web page full-screen in a WebView and picks the page from a "type" extra ("terms" or
 * "policy") or from a recipe_web_view deep link. onCreate wires the back button, tints the spinner
 * and sets up the WebView. It then picks the URL and title, and only after that installs the
 * client that hides the spinner and pads the page when loading ends. A link with another scheme or
 * host closes the screen, and so do extras with an unknown type when no link is present. With
 * neither extras nor a link, nothing is loaded.
 */
package com.melratix.recipe

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class OnePageWebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so the slide-in applies; the finish() override plays the
        // mirror-image pair on exit.
        overridePendingTransition(R.anim.from_right, R.anim.to_left)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_one_page_web_view)
        findViewById<FrameLayout>(R.id.back).setOnClickListener {
            finish()
        }

        val progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // SRC_IN keeps the spinner's shape but paints all of it in colorPrimary.
        progressBar.indeterminateDrawable.colorFilter =
            PorterDuffColorFilter(
                ContextCompat.getColor(
                    this,
                    R.color.colorPrimary
                ),
                PorterDuff.Mode.SRC_IN
            )

        findViewById<WebView>(R.id.webView).apply {

            settings.apply {
                javaScriptEnabled = true

                // Text zoom is a percentage, so 200 draws text at twice its normal size.
                setTextZoom(200)
                setSupportZoom(false)
                setDefaultFontSize(18)
                useWideViewPort = true
                javaScriptCanOpenWindowsAutomatically = false
                setBuiltInZoomControls(true)
                setSupportMultipleWindows(true)
                loadWithOverviewMode = true

                domStorageEnabled = true

                displayZoomControls = false
            }
        }

        val intent = intent
        val intentData = intent.data
        val bundleData = intent.extras
        if (bundleData != null || intentData != null) {
            // Extras take priority: a "type" of terms or policy loads the fixed page even when
            // link data is also present.
            if (bundleData?.getString("type") == "terms") {
                findViewById<TextView>(R.id.titleText).text = getString(R.string.terms_of_service)
                findViewById<WebView>(R.id.webView).loadUrl("http://policies.example/term_of_service_ko.html")

            } else if (bundleData?.getString("type") == "policy") {
                findViewById<TextView>(R.id.titleText).text = getString(R.string.privacy_policy)
                findViewById<WebView>(R.id.webView).loadUrl("http://policies.example/privacy_ko.html")
            } else {
                // Deep links use the "recipe_web_view" scheme in place of "http"
                intentData?.let { data ->
                    // Only the hosts of the app's own pages and links (Home and Energy texts) load.
                    if (data.scheme == "recipe_web_view" &&
                        data.host in listOf("policies.example", "privacy.vendor.example", "legal.example")) {
                        // The title comes from the link text, and a link that matches neither name
                        // leaves the title unchanged.
                        if (data.toString().contains("term_of_service_ko")) {
                            findViewById<TextView>(R.id.titleText).text =
                                getString(R.string.terms_of_service)
                        } else if (data.toString().contains("privacy_ko")) {
                            findViewById<TextView>(R.id.titleText).text =
                                getString(R.string.privacy_policy)
                        }
                        val url = data.toString().replace("recipe_web_view", "http")
                        findViewById<WebView>(R.id.webView).loadUrl(url)
                    } else {
                        finish()
                    }
                } ?: run {
                    finish()
                }
            }
        }

        findViewById<WebView>(R.id.webView).let { webView ->

            webView.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    // Runs after every finished page, including later navigations inside the
                    // WebView; void 0 makes the script return nothing, so the page is not replaced
                    // by its result.
                    webView.loadUrl("javascript:document.body.style.margin=\"6%\"; void 0")
                }
            }
        }
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.from_left, R.anim.to_right)
    }
}
