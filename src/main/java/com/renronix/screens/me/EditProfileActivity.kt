/*
 * Lets the signed-in user view and edit their profile, then send the changes to the server.
 * onCreate closes the screen at once for anonymous users. Otherwise it sets up the gender and
 * belief spinners, shows a loading view and loads the user through UserAPI.Show, whose result
 * populateData copies into the inputs. Click listeners open date, country and media pickers. These
 * write back into the inputs and into the fields that back them (country codes, birthday, cropped
 * photo URI). Save builds a parameter map from those values and sends it with UserAPI.Edit;
 * success posts a UserProfileEdited event and closes the screen.
 */
package com.renronix.screens.me

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Base64
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.renronix.R
import com.renronix.events.AppEvents
import com.renronix.models.Country
import com.renronix.models.User
import com.renronix.networking.UserAPI
import com.renronix.utils.ImageUtils
import com.renronix.utils.MediaUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils.showToastWithStatus
import com.renronix.widgets.dialog.CountryDialog
import com.renronix.widgets.dialog.DateDialog
import com.renronix.widgets.mediaselector.MediaSelectorActivity
import com.yalantis.ucrop.UCrop

import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.android.synthetic.main.activity_edit_profile.*

import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

import timber.log.Timber

class EditProfileActivity : AppCompatActivity() {

    /**
     * Read from UserSettings in onCreate; used to load the profile and sent as "id" when saving.
     */
    private var mAppUserId: String? = null
    /**
     * Holds the URI of the cropped photo as a string. It stays empty until a crop succeeds, and
     * while it is empty no "profile_picture" is uploaded.
     */
    private var mPhotoUri: String = ""
    /**
     * Each code is paired with the country name shown in its input. Both are set together by
     * populateData or by a country dialog selection.
     */
    private var mOriginCountryCodeInput: String? = null
    private var mCurrentCountryCodeInput: String? = null
    /**
     * Also serves as the date the birthday dialog opens on. It is today's date when the loaded
     * profile has no birthday.
     */
    private var mUserBirthdayDate: Date? = null
    private var mProgressDialog: ProgressDialog? = null
    private var beliefAdapter: ArrayAdapter<CharSequence>? = null
    private var genderAdapter: ArrayAdapter<CharSequence>? = null
    /**
     * Save is refused while this is false. It starts false and only the display-name TextWatcher
     * sets it, so Save fails until the display name text has changed at least once; the setText in
     * populateData counts as a change.
     */
    private var validString: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit_profile)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setTitle("Edit Profile")

        if (UserSettings.isAnonymousUser()) {
            finish()
            return
        }

        mAppUserId = UserSettings.getUserId()

        // add gender-dropdown-spinner items and create an ArrayAdapter using them.
        val sexSource = arrayOf("Select gender", "Male", "Female")
        // Adapter items are plain strings. Both the loaded gender and the selected item on save
        // are compared against them, and index 0 is a placeholder that means unset.
        genderAdapter = ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, sexSource)
        genderAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // apply the adapter to the spinner
        genderSpinner.adapter = genderAdapter

        // add belief-dropdown-spinner items and create an ArrayAdapter using them.
        val beliefSource = arrayOf("Select belief",
                "Islam",
                "Christianity",
                "Judaism",
                "Hinduism",
                "Buddhism",
                "Sikhism",
                "Shinto",
                "Confucianism",
                "Others",
                "No religion")
        // Same placeholder scheme as the gender adapter; "Select belief" at index 0 means no
        // religion is sent.
        beliefAdapter = ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, beliefSource)
        beliefAdapter?.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        // apply the adapter to the spinner
        beliefSpinner.adapter = beliefAdapter

        // Shown only while a save request runs; both the success and the error callbacks dismiss
        // it.
        mProgressDialog = ProgressDialog(this)
        mProgressDialog?.setMessage("Updating profile...")
        mProgressDialog?.setCanceledOnTouchOutside(false)
        // Hidden only when the fetch succeeds. On failure the activity finishes, so the view is
        // never hidden.
        mLoadingView.visibility = View.VISIBLE

        fetchUserData()

        // warn when the display name reaches 25 chars or contains invalid characters
        mDisplayNameInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(seq: Editable?) {
            }

            override fun beforeTextChanged(seq: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(seq: CharSequence, start: Int, before: Int, count: Int) {
                // Checks for exactly 25 characters. Typing the 25th character shows the toast, but
                // a paste that jumps from 20 to 30 characters does not.
                if (seq.length == 25)
                    showToastWithStatus("Reach maximum display name limit")

                // Re-evaluated on every edit, so the last change decides whether Save is allowed.
                validString = StringUtils.isValidStringForDisplayName(seq.toString())
                if (!validString)
                    showToastWithStatus("Your display name includes an invalid character.")
            }
        })

        initClickListener()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.menu_edit_profile, menu)

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            finish()
            return true
        } else if (id == R.id.item_save) {
            // Repeats the warning instead of saving, so the map is never built while the flag is
            // false.
            if (!validString) {
                showToastWithStatus("Your display name includes an invalid character.")
                return true
            }
            saveEditedProfile()
            return true
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // photo chosen in the media selector
            200 -> {
                // A picked image is not used directly. It goes to the crop screen, and only a
                // successful crop result below updates mPhotoUri.
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        val uri = Uri.parse(data.getStringExtra("data_media_uri"))
                        MediaUtils.launchCropPhotoActivity(this, uri)
                    }
                }
            }
            UCrop.REQUEST_CROP -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val uri = UCrop.getOutput(data)
                    // Kept as a string so saveEditedProfile can test it with StringUtils.isValid
                    // before parsing it back into a Uri.
                    mPhotoUri = uri.toString()
                    mUserImageView.setImageURI(Uri.parse(mPhotoUri))
                } else if (resultCode == UCrop.RESULT_ERROR) {
                    if (data != null) {
                        val cropError = UCrop.getError(data)
                        Timber.d("Error: " + cropError)
                    }
                }
            }
        }
    }

    private fun fetchUserData() {
        UserAPI.Show(mAppUserId,
                Response.Listener<JSONObject> { response ->
                    Timber.d("Response %s", response)
                    // Builds the User from the JSON response, then fills the inputs with it.
                    val user = User(response)
                    populateData(user)

                    mLoadingView.visibility = View.GONE
                },
                Response.ErrorListener {
                    showToastWithStatus("Error opening profile edit")
                    finish()
                }).start()
    }

    private fun populateData(user: User) {
        if (user.profilePhotoThumbnail != null) {
            mUserImageView.setImageURI(Uri.parse(user.profilePhotoThumbnail))
        }
        mDisplayNameInput.setText(user.displayName)
        mFirstNameInput.setText(user.firstName)
        mLastNameInput.setText(user.lastName)
        mOriginCountryInput.setText(user.originCountry)
        mCurrentCountryInput.setText(user.currentCountry)
        mDescriptionInput.setText(user.selfIntroduction)

        mOriginCountryCodeInput = user.originCountryCode
        mCurrentCountryCodeInput = user.currentCountryCode

        // Mirrors the loaded countries into UserSettings on every fetch, including the fetch that
        // runs after a successful save.
        UserSettings.setOriginalCountry(user.originCountryCode)
        UserSettings.setCurrentCountryCode(user.currentCountryCode)
        UserSettings.setCurrentCountry(user.currentCountry)

        // set gender-spinner-selection from user-data base
        val gender = user.gender
        for (i in 0 until genderSpinner.count) {
            // The trim drops leading and trailing chars at or below space. The match is exact and
            // case-sensitive, so "male" matches no item and the spinner stays at the placeholder.
            if (gender.trim { it <= ' ' } == genderAdapter?.getItem(i).toString()) {
                genderSpinner.setSelection(i)
                break
            }
        }

        // set belief-spinner-selection from user-data base
        val religion = user.religion
        for (i in 0 until beliefSpinner.count) {
            if (religion.trim { it <= ' ' } == beliefAdapter?.getItem(i).toString()) {
                beliefSpinner.setSelection(i)
                break
            }
        }

        // set user's birthday from user-data base
        val date = user.birthday
        var dateString: String = ""

        if (date != null) {
            // Dates from the server are formatted in GMT, e.g. 1990/05/17. The dialog path below
            // formats in the device's default time zone.
            val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.US)
            dateFormat.timeZone = TimeZone.getTimeZone("GMT")
            dateString = dateFormat.format(date)
            mUserBirthdayDate = date
        } else
            mUserBirthdayDate = Date()
        mBirthdayInput.setText(dateString)
    }

    private fun openBirthdayDialog() {
        DateDialog.openDialog(this, mUserBirthdayDate, object : DateDialog.Listener {
            override fun onSelectDate(date: Date?) {
                // A null date leaves both the field and mUserBirthdayDate unchanged.
                if (date != null) {
                    mUserBirthdayDate = date

                    val dateFormat = SimpleDateFormat("yyyy/MM/dd", Locale.US)

                    val dateString = dateFormat.format(date)
                    mBirthdayInput.setText(dateString)
                }
            }
        })
    }

    private fun pushUserImageView() {
        MediaSelectorActivity.openActivity(this)
    }

    private fun pushOriginCountryLayout() {
        // The name goes to the visible input and the code to mOriginCountryCodeInput; saving sends
        // the code as "country_code".
        CountryDialog.openDialog(this, false, false, object : CountryDialog.Listener {
            override fun onSelectCountry(country: Country?) {
                if (country != null) {
                    mOriginCountryInput.setText(country.name)
                    mOriginCountryCodeInput = country.code
                }
            }
        })
    }

    private fun pushCurrentCountryLayout() {
        CountryDialog.openDialog(this, false, false, object : CountryDialog.Listener {
            override fun onSelectCountry(country: Country?) {
                if (country != null) {
                    mCurrentCountryInput.setText(country.name)
                    mCurrentCountryCodeInput = country.code
                }
            }
        })
    }

    private fun saveEditedProfile() {
        if (UserSettings.isAnonymousUser())
            return

        mProgressDialog?.show()

        // Add field data
        val params = HashMap<String, String>()

        mAppUserId?.let { params["id"] = it }

        // Each text field is sent only when its trimmed value passes StringUtils.isValid.
        // Otherwise its key is left out of the map.
        val displayName = mDisplayNameInput.text.toString().trim { it <= ' ' }
        val isValidDisplayName = StringUtils.isValid(displayName)
        if (isValidDisplayName)
            params["display_name"] = displayName

        val firstName = mFirstNameInput.text.toString().trim { it <= ' ' }
        val isValidFirstName = StringUtils.isValid(firstName)
        if (isValidFirstName)
            params["first_name"] = firstName

        val lastName = mLastNameInput.text.toString().trim { it <= ' ' }
        val isValidLastName = StringUtils.isValid(lastName)
        if (isValidLastName)
            params["last_name"] = lastName

        val selfIntroduction = mDescriptionInput.text.toString().trim { it <= ' ' }
        val isValidSelfIntro = StringUtils.isValid(selfIntroduction)
        if (isValidSelfIntro)
            params["self_introduction"] = selfIntroduction

        // Whether a country code is sent depends on the visible name input being non-empty, not on
        // the stored code.
        if (mOriginCountryInput.length() != 0)
            params["country_code"] = mOriginCountryCodeInput!!

        if (mCurrentCountryInput.length() != 0)
            params["current_country_code"] = mCurrentCountryCodeInput!!

        // Compares against the placeholder string, so only a real choice such as "Female" is sent.
        if (genderSpinner.selectedItem != "Select gender") {
            val gender = genderSpinner.selectedItem as String
            params["gender"] = gender
        }

        if (beliefSpinner.selectedItem != "Select belief") {
            val belief = beliefSpinner.selectedItem as String
            params["religion"] = belief
        }

        val birthday = mBirthdayInput.text.toString()
        // Sent as the displayed text in yyyy/MM/dd form, not as a Date.
        if (birthday.isNotEmpty()) {
            params["birthday"] = birthday
        }

        // base64 encode
        if (StringUtils.isValid(mPhotoUri)) {
            // Turns the content URI into a file path. The image is decoded with ImageUtils at the
            // 960 bound and rotated to match the file, then compressed to JPEG at quality 90.
            val uri = Uri.parse(mPhotoUri)
            val path = MediaUtils.getRealPathFromURI(this, uri)
            val decodeBitmap = ImageUtils.decodeFileAndResizeBitmap(path, 960)
            val photoBitmap = ImageUtils.correctPhotoRotation(path, decodeBitmap)

            val photoStream = ByteArrayOutputStream()
            photoBitmap.compress(Bitmap.CompressFormat.JPEG, 90, photoStream)
            // Android's Base64.DEFAULT inserts line breaks in the output, and the string is sent
            // as is.
            val encodedImage = Base64.encodeToString(photoStream.toByteArray(), Base64.DEFAULT)

            params["profile_picture"] = encodedImage
        }

        // Sends only the keys added above. The callbacks run the UI changes: toast, dialog
        // dismissal, finish.
        UserAPI.Edit(params,
                Response.Listener<JSONObject> {
                    showToastWithStatus("Success editing profile")
                    // Listeners are notified of the change and the screen closes after success; on
                    // error the dialog is dismissed but the screen stays open with the entered values
                    // for a retry.
                    fetchUserData()
                    // Other screens listening on EventBus can refresh the profile from this event.
                    EventBus.getDefault().post(AppEvents.UserProfileEdited())
                    mProgressDialog?.dismiss()
                    finish()
                },
                Response.ErrorListener { error ->
                    Timber.d("Error %s", error.toString())
                    showToastWithStatus("Error editing profile, please try again.")
                    mProgressDialog?.dismiss()
                }).start()
    }

    /**
     * Both the photo and its caption open the same media selector. Each country input opens its
     * own CountryDialog, and each writes only to its own code field.
     */
    private fun initClickListener() {
        mBirthdayInput.setOnClickListener {
            openBirthdayDialog()
        }

        mUserImageView.setOnClickListener {
            pushUserImageView()
        }

        changePhotoText.setOnClickListener {
            pushUserImageView()
        }

        mOriginCountryInput.setOnClickListener {
            pushOriginCountryLayout()
        }

        mCurrentCountryInput.setOnClickListener {
            pushCurrentCountryLayout()
        }
    }

    companion object {

        /**
         * Starts the screen with no extras; the user id is read from UserSettings in onCreate.
         */
        fun openActivity(context: Context) {
            val intent = Intent(context, EditProfileActivity::class.java)
            context.startActivity(intent)
        }
    }

}
