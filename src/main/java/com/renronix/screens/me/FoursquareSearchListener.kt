/*
 * Connects a SearchView to the fragment: typing restarts a short timer so a search runs only once
 * input pauses, and submitting passes the keyword straight to the fragment. The pending timer
 * lives in the fragment's countDownTimer field, so it is shared across calls.
 */
package com.renronix.screens.me

import android.os.CountDownTimer
import androidx.appcompat.widget.SearchView

class FoursquareSearchListener(private val fragment: FoursquareSubmissionFragment) :
        SearchView.OnQueryTextListener {

    override fun onQueryTextChange(query: String): Boolean {
        if (fragment.countDownTimer != null) {
            fragment.countDownTimer?.cancel()
        }

        // Debounce typing before searching
        fragment.countDownTimer = object : CountDownTimer(400, 100) {
            override fun onFinish() {
                // An empty query starts no search.
                if (query.isNotEmpty()) {
                    fragment.fetchFoursquareShops(query)
                }
            }

            override fun onTick(millisUntilFinished: Long) {
            }
        }.start()

        // Returning false lets the SearchView apply its default handling as well.
        return false
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        fragment.submitKeyword(query)
        return false
    }

}
