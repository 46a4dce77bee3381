package com.renronix.screens.search

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.renronix.R

import org.json.JSONObject

class SubmitInterestListener(private val outer: SubmitInterestClickListener) : Response.Listener<JSONObject> {

    /**
     * On success the confirmation shows and the submit button hides, so the interest cannot be
     * sent again from this view.
     */
    override fun onResponse(response: JSONObject) {
        val successSubmit : TextView
        successSubmit = outer.fragment.view!!.findViewById(R.id.mSuccessSubmit)
        successSubmit.visibility = View.VISIBLE
        val submitButton  : RelativeLayout
        submitButton = outer.fragment.view!!.findViewById(R.id.mSubmitButton)
        submitButton.visibility = View.GONE
        Toast.makeText(outer.fragment.context, "Success Submit Interest", Toast.LENGTH_SHORT).show()
    }

}
