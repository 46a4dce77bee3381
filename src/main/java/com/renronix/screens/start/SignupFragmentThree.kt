/*
 * The third signup step collects birthday, gender, belief and source, and writes each choice into
 * fields on the host SignupActivity as soon as the user makes it. The done button then asks that
 * activity to submit everything. onViewCreated builds three spinners, two from fixed arrays and
 * one from the activity's sources, and wires their listeners. It then restores earlier values from
 * the activity's fields, so revisiting this screen shows what was already chosen. Row 0 of every
 * spinner is a prompt row that the listeners treat as "no choice".
 */
package com.renronix.screens.start

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner

import androidx.cardview.widget.CardView

import com.google.android.material.textfield.TextInputEditText
import com.renronix.R
import com.renronix.utils.AnalyticsUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils
import com.renronix.widgets.dialog.DateDialog

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.android.synthetic.main.fragment_signup_three.view.*

import timber.log.Timber

class SignupFragmentThree : Fragment() {
  /**
   * All signup state lives on this activity, and every listener below reads or writes through it.
   * It is set by newInstance or onAttach, or by the cast in onViewCreated.
   */
  private var mActivity: SignupActivity? = null

  private fun pushDoneButton() {
    // Submission is requested before the analytics event is logged.
    mActivity?.submitSignupData()

    AnalyticsUtils.logSignupThreeNextButtonTapped()
  }

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.fragment_signup_three, container, false)

  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    if (mActivity == null) {
      // The cast throws ClassCastException if the hosting activity is not a SignupActivity.
      mActivity = activity as SignupActivity
    }

    // The non-null assertion relies on the assignment just above.
    Utils.hideKeyboard(mActivity!!)

    getView().findViewById<TextInputEditText>(R.id.mBirthdayInput).setOnClickListener {
      Timber.d("Push birthday")
      // The dialog opens with today's date preselected.
      DateDialog.openDialog(activity, Date(), object : DateDialog.Listener {
        override fun onSelectDate(date: Date?) {
          date?.let {
            // For example, 5 March 1990 becomes "1990/03/05". The same string is stored on the
            // activity, so the restore step near the end shows identical text. Locale.US keeps the
            // digits ASCII.
            val dobDate = SimpleDateFormat("yyyy/MM/dd", Locale.US).format(date)
            getView().findViewById<TextInputEditText>(R.id.mBirthdayInput).setText(dobDate)
            mActivity?.mBirthday = dobDate
          }
        }
      })
    }

    //gender spinner
    val genderList: Array<CharSequence> = arrayOf("Select gender", "Male", "Female")
    val mGenderAdapter =
        ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, genderList)
    mGenderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    getView().genderSpinner.adapter = mGenderAdapter
    getView().genderSpinner.onItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
          override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            // Picking the prompt row leaves any earlier gender in place instead of clearing it.
            if (position != 0) {
              // The display label itself, such as "Female", is stored, and the restore loop
              // compares against these same labels.
              mActivity?.mGender = genderList[position].toString()
            }
          }

          override fun onNothingSelected(adapterView: AdapterView<*>) {
          }

        }

    //belief religion spinner
    val beliefList: Array<CharSequence> = arrayOf(
        "Select belief", "Islam",
        "Christianity", "Judaism", "Hinduism",
        "Buddhism", "Sikhism", "Shinto",
        "Confucianism", "Others", "No religion"
    )
    val mReligionAdapter =
        ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, beliefList)
    mReligionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    getView().beliefSpinner.adapter = mReligionAdapter
    getView().beliefSpinner.onItemSelectedListener =
        object : AdapterView.OnItemSelectedListener {
          override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
            if (position != 0) {
              mActivity?.mReligion = beliefList[position].toString()
            }
          }

          override fun onNothingSelected(adapterView: AdapterView<*>) {
          }

        }

    //source spinner
    mActivity?.mSources?.let { sources ->
      val list = mutableListOf<CharSequence>()
      // This list runs parallel to list: row i shows list[i] and maps to the key values[i]. Row 0
      // is the prompt, paired with an empty key.
      val values = mutableListOf<CharSequence>()

      list.add("Select source")
      values.add("")
      for (source in sources) {
        list.add(source.display)
        values.add(source.key)
      }

      val sourceList = list.toTypedArray()
      val sourceValues = values.toTypedArray()

      val mSourceAdapter =
          ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, sourceList)
      mSourceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
      getView().sourceSpinner.adapter = mSourceAdapter
      getView().sourceSpinner.onItemSelectedListener =
          object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(adapterView: AdapterView<*>, view: View?, position: Int, id: Long) {
              if (position != 0) {
                mActivity?.mSource = sourceValues[position].toString()
              } else {
                mActivity?.mSource = ""
              }

              // The key "others" reveals the free-text layout, and any other key hides it.
              if (mActivity?.mSource == "others") {
                getView().mOtherSourceLayout.visibility =
                    View.VISIBLE
              } else {
                getView().mOtherSourceLayout.visibility =
                    View.GONE
              }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>) {
            }

          }

      getView().findViewById<EditText>(R.id.mOtherInput).addTextChangedListener(object : TextWatcher{
        override fun afterTextChanged(editable: Editable) {
          // Each edit is copied to the activity, so the latest text is what gets submitted.
          mActivity?.mSourceOthers = editable.toString()

        }

        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
        }
      })

      //restore the previously chosen source
      if (StringUtils.isValid(mActivity?.mSource)) {
        // The stored key is matched against keys, not display text. setSelection can also fire the
        // listener above, but visibility is set explicitly afterwards anyway.
        for (i in sourceValues.indices) {
          sourceValues[i]?.let {
            if (it == mActivity?.mSource) {
              getView().findViewById<Spinner>(R.id.sourceSpinner).setSelection(i)
            }
          }
        }

        if (mActivity?.mSource == "others") {
          getView().mOtherSourceLayout.visibility = View.VISIBLE
        } else {
          getView().mOtherSourceLayout.visibility = View.GONE
        }
      }

      // Restoring this text triggers the watcher, which writes the same value back to the
      // activity.
      if(StringUtils.isValid(mActivity?.mSourceOthers)) {
        getView().findViewById<EditText>(R.id.mOtherInput).setText(mActivity?.mSourceOthers)
      }
    }

    // If the stored gender matches no label, the spinner stays on the prompt row.
    if (StringUtils.isValid(mActivity?.mGender)) {
      for (i in genderList.indices) {
        if (genderList[i] == mActivity?.mGender) {
          getView().findViewById<Spinner>(R.id.genderSpinner).setSelection(i)
        }
      }
    }

    // The belief is restored the same way, by label match against beliefList.
    if (StringUtils.isValid(mActivity?.mReligion)) {
      for (i in beliefList.indices) {
        if (beliefList[i] == mActivity?.mReligion) {
          getView().findViewById<Spinner>(R.id.beliefSpinner).setSelection(i)
        }
      }
    }

    if (StringUtils.isValid(mActivity?.mBirthday)) {
      getView().findViewById<TextInputEditText>(R.id.mBirthdayInput)
          .setText(mActivity?.mBirthday)
    }

    // The done button does not check that any field was filled before calling pushDoneButton.
    getView().findViewById<Button>(R.id.mDoneButton).setOnClickListener {
      pushDoneButton()
    }
  }

  override fun onAttach(context: Context) {
    super.onAttach(context)

    // The reference is replaced only when the context really is a SignupActivity.
    if (context is SignupActivity) {
      mActivity = context
    }
  }

  companion object {
    const val SIGNUP_THREE = "SignupThree"

    /**
     * This assignment lives only on this instance. A fragment recreated by the system through its
     * no-argument constructor gets the activity from onAttach or onViewCreated instead.
     */
    fun newInstance(activity: SignupActivity): SignupFragmentThree {
      val fragment = SignupFragmentThree()

      fragment.mActivity = activity
      return fragment
    }
  }
}
