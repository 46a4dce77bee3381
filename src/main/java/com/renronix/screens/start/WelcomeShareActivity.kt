/*
 * Post-signup share screen that the back key cannot leave. Users can share an invite through
 * Facebook's app-invite dialog or a general share helper, or move on with the next menu item. That
 * item starts FindSuggestedUserActivity for a result, and an OK result closes this screen.
 */
package com.renronix.screens.start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.facebook.share.model.AppInviteContent
import com.facebook.share.widget.AppInviteDialog
import com.renronix.R
import com.renronix.utils.ShareUtils

class WelcomeShareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome_share_screen)
        // The up arrow is turned off and the title is fixed. If there is no action bar, both steps
        // are skipped.
        with(supportActionBar, {
            if (this != null) {
                setDisplayHomeAsUpEnabled(false)
                title = "Welcome!"
            }
        })
        findViewById<Button>(R.id.shareFacebookButton).setOnClickListener { pushShareFacebook() }
        findViewById<Button>(R.id.shareOthersButton).setOnClickListener { pushShareOther(it) }
    }

    /**
     * Leaving this empty blocks the back key, and the home item too, since it calls this method.
     */
    override fun onBackPressed() {
        // disable back button
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_welcome_share_screen, menu)
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // SKIP_RESULT_CODE serves as the request code here. Any other result, including a cancel,
        // keeps the user on this screen.
        if (requestCode == SKIP_RESULT_CODE && resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.next -> {
                startActivityForResult(Intent(this, FindSuggestedUserActivity::class.java), SKIP_RESULT_CODE)
                return true
            }
        }

        return false
    }

    private fun pushShareFacebook() {
        // When the invite dialog cannot be shown, the tap does nothing.
        if (AppInviteDialog.canShow()) {
            val content: AppInviteContent = AppInviteContent.Builder()
                    .setApplinkUrl("https://fb.me/APP_LINK_ID")
                    .setPreviewImageUrl("http://www.app-site.example/images/poster.png")
                    .build()
            AppInviteDialog.show(this, content)
        }
    }


    private fun pushShareOther(v: View?) {
        ShareUtils.shareInviteFriend(this)
    }

    companion object {
        /**
         * Request code passed to startActivityForResult and matched again in onActivityResult.
         */
        private val SKIP_RESULT_CODE = 7
        fun openActivity(context: Context) {
            context.startActivity(Intent(context, WelcomeShareActivity::class.java))
        }
    }
}
