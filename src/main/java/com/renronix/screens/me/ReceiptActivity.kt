package com.renronix.screens.me

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.renronix.R
import com.renronix.utils.UserSettings
import com.renronix.widgets.mediaselector.MediaSelectorActivity

/**
 * Receipt diary: hosts ReceiptContainerFragment (Calendar and List tabs). "Add" picks a photo in
 * the media selector and opens AddReceiptActivity for the day last chosen in the calendar.
 */
class ReceiptActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_receipt)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Receipt"
        }

        // ReceiptContainerFragment.newInstance() returns the list page, so the container is built
        // directly. It is a platform fragment, like its pages.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                .replace(R.id.mContainerLayout, ReceiptContainerFragment())
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_receipt, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.item_add_receipt -> MediaSelectorActivity.openActivity(this)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The media selector answers request 200 with the photo under "data_media_uri".
        if (requestCode == 200 && resultCode == Activity.RESULT_OK && data != null) {
            val photoUri = data.getStringExtra("data_media_uri") ?: return
            AddReceiptActivity.openAddReceipt(this, photoUri, UserSettings.getReceiptDate())
        }
    }

    companion object {
        fun open(activity: Activity?) {
            activity?.startActivity(Intent(activity, ReceiptActivity::class.java))
        }
    }
}
