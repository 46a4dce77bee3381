/*
 * On each click, starts a CommonAPI.SubmitInterest request with the stored params; its success and
 * error listeners reach the fragment through this instance.
 */
package com.renronix.screens.search

import android.view.View

import com.android.volley.Response
import com.renronix.networking.CommonAPI

import java.util.HashMap

class SubmitInterestClickListener(
    val fragment: NewSearchResultsFragment,
    val params: HashMap<String, String>
) : View.OnClickListener {

    override fun onClick(v: View?) {
        CommonAPI.SubmitInterest(params, SubmitInterestListener(this),
            SubmitInterestErrorListener(this)).start()
    }

}
