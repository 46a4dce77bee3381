/*
 * Provides a user search screen where a SearchView switches between a suggestions fragment, shown
 * while the query is empty, and a results fragment, shown while text is present. Both fragments
 * are created once in onCreate and swapped into the same container by switchFragment. Typed text
 * goes through submitQueryString, which waits on a CountDownTimer before handing the query to the
 * results fragment. onCreate must run before onResume, which dereferences the search view and the
 * suggestions fragment.
 */
package com.renronix.screens.me

import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView

import com.renronix.R
import com.renronix.screens.search.SearchResultsFragment
import com.renronix.screens.search.SearchResultsSuggestionFragment
import com.renronix.utils.SearchType
import com.renronix.utils.SearchUtils

import timber.log.Timber

class SearchFriendActivity : AppCompatActivity() {
    private val manager: FragmentManager = fragmentManager
    /**
     * Holds the pending delayed search, which is replaced on every non-empty query so only the
     * latest text is sent.
     */
    private var countDownTimer: CountDownTimer? = null
    private var keywordSearchView: SearchView? = null

    /**
     * Assigned in onCreate, so any access before it throws UninitializedPropertyAccessException.
     */
    lateinit var mPeopleResultsFragment: SearchResultsFragment
    lateinit var mPeopleResultsSuggestionsFragment: SearchResultsSuggestionFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_friend)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Search User"
        }

        mPeopleResultsFragment=SearchResultsFragment.newInstance(SearchType.USER.type,null)
        mPeopleResultsSuggestionsFragment=SearchResultsSuggestionFragment.newInstance(SearchType.USER.type)

        switchFragment(mPeopleResultsSuggestionsFragment)

        keywordSearchView = findViewById(R.id.search_view_keyword)
        // Keeps the search view from taking focus at launch; onResume makes it focusable again
        // only when a query is already present.
        keywordSearchView!!.isFocusable = false
        keywordSearchView!!.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // Focus changes matter only for an empty query: gaining focus shows the results
                // pane, and losing it clears old results and returns to suggestions.
                if (keywordSearchView!!.query!!.toString().isEmpty()) {
                    if (hasFocus) {
                        switchFragment(mPeopleResultsFragment)
                    } else {
                        mPeopleResultsFragment.removeAllData()
                        switchFragment(mPeopleResultsSuggestionsFragment)
                    }
                }
            }
        })
        keywordSearchView!!.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                Timber.d("onQueryTextSubmit %s", query)
                SearchUtils.saveSearchKeyword(query)
                submitQueryString(query)
                // Returning true marks the submit as handled, so SearchView does no default submit
                // action.
                return true
            }

            override fun onQueryTextChange(newText: String): Boolean {
                // Clearing the text wipes results and shows suggestions, while any text saves the
                // keyword and shows results before the delayed search is scheduled.
                if (newText.isEmpty()) {
                    mPeopleResultsFragment.removeAllData()
                    switchFragment(mPeopleResultsSuggestionsFragment)
                } else {
                    SearchUtils.saveSearchKeyword(newText)
                    switchFragment(mPeopleResultsFragment)
                }
                Timber.d("onQueryTextChange %s", newText)
                submitQueryString(newText)
                // Returning false lets SearchView continue its default handling of the change.
                return false
            }
        })

    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onResume() {
        super.onResume()
        mPeopleResultsSuggestionsFragment.updateButtonTitle()
        // Restores focus when a query survived the pause, so the user can keep editing.
        if (keywordSearchView!!.query!!.toString().isNotEmpty()) {
            keywordSearchView!!.isFocusable=true
            keywordSearchView!!.requestFocus()
        }
    }

    override fun onPause() {
        super.onPause()
        // Removes the transition animation when the screen pauses or leaves.
        overridePendingTransition(0, 0)
    }


    private fun switchFragment(fragment: Fragment) {
        // Skipping an already added fragment avoids replacing it with itself, which would
        // needlessly recreate its view.
        if (fragment.isAdded) {
            return
        }
        // No transaction is committed while the activity is finishing.
        if (!isFinishing) {
            val transaction = manager.beginTransaction()
            transaction.replace(R.id.fragment_content, fragment)
            transaction.commit()
        }
    }


    /**
     * Runs the filter operations on our fragment
     *
     * @param queryString - the text to filter on
     */
    private fun submitQueryString(queryString: String) {
        val nonEmptyQueryString = queryString.isNotEmpty()
        // Typing "a" and then "ab" 200 ms later cancels the first timer, so only "ab" reaches
        // updateSearchQuery, 400 ms after the last keystroke.
        if (nonEmptyQueryString) {
            if (countDownTimer != null) {
                countDownTimer!!.cancel()
            }
            countDownTimer = object : CountDownTimer(400, 100) {
                override fun onTick(l: Long) {
                    // do nothing
                }

                override fun onFinish() {
                    if (queryString.isNotEmpty()) {
                        mPeopleResultsFragment.updateSearchQuery(queryString)
                    }
                }
            }.start()
        } else {
            mPeopleResultsFragment.removeAllData()
        }
    }


    companion object {

        /**
         * Starts this screen from any Context.
         */
        fun openActivity(context: Context) {
            context.startActivity(Intent(context, SearchFriendActivity::class.java))
        }
    }

}
