/*
 * Shows one shop's halal story as a vertical list. open() turns the shop into a string under the
 * "obj_shop" extra, and onCreate parses it back, sets the action bar title and hands the shop to
 * ShopHalalStoryAdapter. The up button finishes the screen, and so does back.
 */
package com.renronix.screens.shopdetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renronix.R
import com.renronix.adapters.ShopHalalStoryAdapter
import com.renronix.models.Shop
import com.renronix.utils.Utils
import kotlinx.android.synthetic.main.activity_shop_halal_story.*
import timber.log.Timber

class HalalStoryActivity : AppCompatActivity() {

    private var shop: Shop? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_shop_halal_story)

        // Shop.toObject parses whatever string the extra holds. When it yields null, the screen
        // ends with a toast before any view is set up, and that early return is what keeps the
        // later shop!! uses from throwing.
        shop = Shop.toObject(intent.getStringExtra("obj_shop"))
        if (shop == null) {
            Timber.d("Error opening halal story page.")
            Utils.showToastWithStatus("Error opening halal story page.")
            finish()
            return
        }

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.title = "Halal story of ${shop!!.name}"
        }

        // The adapter and a vertical, non-reversed layout manager are attached before addContent,
        // so the list starts out with the shop's rows.
        val adapter = ShopHalalStoryAdapter(this)
        with(mRecyclerView) { this.adapter = adapter }
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRecyclerView.layoutManager = layoutManager

        adapter.addContent(shop!!)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * The key and the Shop.toString form must match what onCreate reads back with
         * Shop.toObject.
         */
        fun open(context: Context, shop: Shop) {
            val intent = Intent(context, HalalStoryActivity::class.java)
                .putExtra("obj_shop", Shop.toString(shop))
            context.startActivity(intent)
        }
    }
}
