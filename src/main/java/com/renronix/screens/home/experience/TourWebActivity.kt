/*
 * Shows a web page inside the app in a WebView. The companion open method passes the page address
 * and the action bar title to it as intent extras. onCreate sets the title, turns on the WebView
 * settings and loads the URL. The options menu has an up arrow that closes the screen and a review
 * item that only shows a toast.
 */
package com.renronix.screens.home.experience

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.renronix.R

class TourWebActivity : AppCompatActivity() {
    private var mActivity: Activity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tour_web)
        // Kept as a field but only assigned here; everything below uses the activity directly.
        mActivity = this

        if (intent != null) {
            val actionBar = supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                val title = intent.getStringExtra("title")
                // The percent-encoded sequence in the title is replaced with a plain space before
                // it is shown.
                actionBar.title = title.replace("%e2%98%86", " ")
            }

            val web = findViewById<WebView>(R.id.webView)
            web.loadUrl("javascript:window.location.reload( true )")

            val webSetting = findViewById<WebView>(R.id.webView).settings
            webSetting.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
            // DOM storage lets pages that use localStorage or sessionStorage keep that state
            // inside this WebView.
            webSetting.domStorageEnabled = true

            // Read under the same key that open writes, so the "URL" and "title" keys must stay
            // the same in both places.
            val url = intent.getStringExtra("URL")
            web.loadUrl(url)
            web.webViewClient = WebViewClient() //include this line if you want link click webview doesn't leave the current activity
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_review, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            // This item starts no other screen; it only shows a short toast.
            R.id.item_review -> {
                Toast.makeText(this, "View Review Page", Toast.LENGTH_SHORT).show()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun open(activity: Activity, url: String, title: String) {
            val intent = Intent(activity, TourWebActivity::class.java)
            intent.putExtra("URL", url)
            intent.putExtra("title", title)
            activity.startActivity(intent)
        }
    }
}
