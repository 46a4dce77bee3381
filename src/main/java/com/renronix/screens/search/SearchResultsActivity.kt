/*
 * Hosts the search results screen. openActivity packs the query and search type into intent
 * extras, and onCreate reads them back and puts a SearchResultContainerFragment built from them
 * into the container view. Without a type the activity closes at once. The Up button either
 * returns to the previous screen or, when this activity is the root of its task, starts
 * SearchActivity.
 */
package com.renronix.screens.search

import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.renronix.R
import com.renronix.utils.SearchType

import timber.log.Timber

class SearchResultsActivity : AppCompatActivity() {
    private var query: String? = null
    private var searchResultContainerFragment: SearchResultContainerFragment? = null
    private val manager: FragmentManager = fragmentManager
    private var type: String? = SearchType.SHOP.type

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_results)
        query = intent.getStringExtra("query")
        type = intent.getStringExtra("type")
        // Only the type is required; query may also be null and is passed on as it is.
        if (type == null) {
            Timber.d("Error opening search results")
            finish()
            return
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = "Search Results"

        searchResultContainerFragment = SearchResultContainerFragment.newInstance(type!!, query)
        manager.beginTransaction()
                .replace(R.id.container, searchResultContainerFragment)
                .commit()
    }


    override fun onPause() {
        super.onPause()
        // Passing 0 for both animations turns off the window transition while this activity is
        // being left.
        overridePendingTransition(0, 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // As the task root, finishing alone would leave no screen in the task, so
                // SearchActivity is started first; CLEAR_TOP reuses an instance already in the
                // task and removes the activities above it.
                if (isTaskRoot) {
                    val intent = Intent(this, SearchActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                } else {
                    finish()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        fun openActivity(context: Context, query: String, type: String?) {
            val intent = Intent(context, SearchResultsActivity::class.java)
            intent.putExtra("query", query)
            intent.putExtra("type", type)
            context.startActivity(intent)
        }
    }
}
