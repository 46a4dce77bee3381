/*
 * On a failed interest request, hides the success text, shows the submit button again and shows a
 * short failure toast. When the fragment's view is already gone, it returns before touching
 * widgets or showing the toast.
 */
package com.renronix.screens.search

import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError
import com.renronix.R

class SubmitInterestErrorListener(private val outer: SubmitInterestClickListener) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        val root = outer.fragment.view ?: return
        val successSubmit : TextView
        successSubmit = root.findViewById(R.id.mSuccessSubmit)
        successSubmit.visibility = View.GONE
        val submitButton  : RelativeLayout
        submitButton = root.findViewById(R.id.mSubmitButton)
        submitButton.visibility = View.VISIBLE
        Toast.makeText(outer.fragment.context, "Failed Submit Interest", Toast.LENGTH_SHORT).show()
    }

}
