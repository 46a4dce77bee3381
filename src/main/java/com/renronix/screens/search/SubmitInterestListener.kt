/*
 * On a successful interest request, shows the success text, hides the submit button and shows a
 * short success toast, the reverse of SubmitInterestErrorListener's view changes. If the
 * fragment's view is gone, it returns before touching widgets or toasting.
 */
package com.renronix.screens.search

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.renronix.R

import org.json.JSONObject

class SubmitInterestListener(private val outer: SubmitInterestClickListener) : Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        val root = outer.fragment.view ?: return
        val successSubmit : TextView
        successSubmit = root.findViewById(R.id.mSuccessSubmit)
        successSubmit.visibility = View.VISIBLE
        val submitButton  : RelativeLayout
        submitButton = root.findViewById(R.id.mSubmitButton)
        submitButton.visibility = View.GONE
        Toast.makeText(outer.fragment.context, "Success Submit Interest", Toast.LENGTH_SHORT).show()
    }

}
