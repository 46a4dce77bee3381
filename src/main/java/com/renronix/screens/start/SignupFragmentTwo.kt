/*
 * Second signup step: the user picks an origin country and a current country and writes a
 * self-introduction, and every value is kept on the hosting SignupActivity rather than in the
 * fragment. When the view is created, the fields are filled from those stored values. Edits and
 * picker choices are written back to the activity. The next button checks that both country codes
 * are set, then hides this fragment and adds step three on top through a back-stack transaction.
 */
package com.renronix.screens.start

import android.app.Fragment
import android.app.FragmentManager
import android.app.FragmentTransaction
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import com.google.android.material.textfield.TextInputEditText
import com.renronix.R
import com.renronix.models.Country
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.LocationUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils
import com.renronix.widgets.dialog.CountryDialog

/**
 * A simple [Fragment] subclass.
 * Use the [SignupFragmentTwo.newInstance] factory method to
 * create an instance of this fragment.
 */
class SignupFragmentTwo : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signup_two, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The reference may already be set by newInstance or onAttach. Otherwise the host activity
        // is cast, which throws if the host is not a SignupActivity.
        if (mActivity == null) {
            mActivity = activity as SignupActivity
        }

        Utils.hideKeyboard(mActivity)
        with(mActivity, {
            // The stored values are country codes, so they are turned into display names for the
            // fields. A value that StringUtils.isValid rejects leaves its field as laid out.
            if (StringUtils.isValid(this?.mCountry)) {
                view!!.findViewById<TextInputEditText>(R.id.mOriginCountryEditText).setText(LocationUtils.getCountryNameByCode(mActivity, this?.mCountry))
            }

            if (StringUtils.isValid(this?.mCurrentCountry)) {
                view!!.findViewById<TextInputEditText>(R.id.mCurrentCountryEditText).setText(LocationUtils.getCountryNameByCode(mActivity, this?.mCurrentCountry))
            }

            if (StringUtils.isValid(this?.mSelfIntroduction)) {
                view!!.findViewById<TextInputEditText>(R.id.mDescribeYourselfEditText).setText(this?.mSelfIntroduction)
            }
        })


        // Only afterTextChanged acts. Each edit copies the whole text to the activity, and the
        // prefill above puts it back when the view is created again.
        view!!.findViewById<TextInputEditText>(R.id.mDescribeYourselfEditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable) {
                mActivity?.mSelfIntroduction = s.toString()
            }
        })

        pushOnClick()
    }

    private fun pushOnClick() {
        view!!.findViewById<TextInputEditText>(R.id.mOriginCountryEditText).setOnClickListener { pushOriginCountryLayout() }
        view!!.findViewById<TextInputEditText>(R.id.mCurrentCountryEditText).setOnClickListener { pushCurrentCountryLayout() }
        view!!.findViewById<Button>(R.id.mNextButton).setOnClickListener { pushNextButton() }
    }

    private var mActivity: SignupActivity? = null
    /**
     * The reference is set only when the host is a SignupActivity. For any other host, the field
     * keeps whatever newInstance set.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SignupActivity) {
            mActivity = context
        }
    }

    private fun pushOriginCountryLayout() {
        // Selecting a country shows its name in the field but stores only its code on the
        // activity. A null selection changes nothing.
        CountryDialog.openDialog(activity, false, false, object : CountryDialog.Listener {
            override fun onSelectCountry(country: Country?) {
                if (country != null) {
                    view!!.findViewById<TextInputEditText>(R.id.mOriginCountryEditText).setText(country.name)
                    mActivity?.mCountry = country.code
                }
            }
        })

    }

    private fun pushCurrentCountryLayout() {
        CountryDialog.openDialog(activity, false, false, object : CountryDialog.Listener {
            override fun onSelectCountry(country: Country?) {
                if (country != null) {
                    view!!.findViewById<TextInputEditText>(R.id.mCurrentCountryEditText).setText(country.name)
                    mActivity?.mCurrentCountry = country.code
                }
            }
        })
    }

    /**
     * The analytics event is logged on every tap, whether or not validation passes and the next
     * step opens.
     */
    private fun pushNextButton() {
        if (validateSuccess()) {
            Utils.hideKeyboard(activity)
            openNextFragment()
        }

        AnalyticsUtils.logSignupTwoNextButtonTapped()
    }

    /**
     * Both country codes must pass StringUtils.isValid, and the self-introduction is not checked.
     * On failure, a toast asks the user to select a country.
     */
    private fun validateSuccess(): Boolean {
        if (StringUtils.isValid(mActivity?.mCountry)
                && StringUtils.isValid(mActivity?.mCurrentCountry)) {
            return true
        }
        Utils.showToastWithStatus(activity, "Please select country")
        return false
    }

    /**
     * This fragment is hidden rather than replaced, so its view and field values stay in memory.
     * Popping the back-stack entry removes step three and shows this step again.
     */
    private fun openNextFragment() {
        with(mActivity, {
            if (mActivity == null) return

            val ft = fragmentManager.beginTransaction()
            if (getSignupFragmentTwo() != null) {
                ft.hide(getSignupFragmentTwo()!!)
            }
            ft.add(R.id.fragment_container, SignupFragmentThree.newInstance(mActivity!!), "SignupThree")
            ft.addToBackStack("SignupThree")
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
            ft.commit()

        })

    }

    /**
     * Finds this step only if it was added under the SIGNUP_TWO tag and returns null otherwise.
     * The cast throws if another fragment type holds that tag.
     */
    private fun getSignupFragmentTwo(): SignupFragmentTwo? {
        val fm: FragmentManager = fragmentManager
        val fragment: Fragment? = fm.findFragmentByTag(SIGNUP_TWO)

        if (fragment != null) {
            return fragment as SignupFragmentTwo
        }
        return null
    }

    companion object {
        const val SIGNUP_TWO = "SignupTwo"

        /**
         * Hands the activity over at creation, so mActivity is set before onAttach runs.
         */
        fun newInstance(activity: SignupActivity): SignupFragmentTwo {
            val fragment = SignupFragmentTwo()
            fragment.mActivity = activity
            return fragment
        }
    }
}
