/*
 * Lets the user turn a photo into a receipt upload. It shows the photo from the launch intent,
 * prefills the date, offers a currency spinner and an optional shop, then posts everything through
 * ReceiptAPI.Add. onCreate sets up the views and builds the currency list, the submit click
 * resizes and JPEG-encodes the photo in uploadReceipt, and a successful upload finishes the
 * activity and posts ReceiptEvents.ReceiptPosted on the EventBus. The chosen shop comes back from
 * SelectShopActivity as a ShopEvents.ShopSelected event, which is why the activity registers on
 * the bus in onCreate and unregisters in onDestroy. arrCodes is shared state, and its order must
 * follow the spinner's items so a selected position maps to a currency.
 */
package com.renronix.screens.me

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ArrayAdapter

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.renronix.R
import com.renronix.events.ReceiptEvents
import com.renronix.events.ShopEvents
import com.renronix.models.Receipt
import com.renronix.models.Shop
import com.renronix.networking.ReceiptAPI
import com.renronix.screens.post.SelectShopActivity
import com.renronix.utils.ImageUtils
import com.renronix.utils.MediaUtils
import com.renronix.utils.ReceiptUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.widgets.dialog.DateDialog

import java.io.ByteArrayOutputStream
import java.text.NumberFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Currency
import java.util.Date
import java.util.Locale

import kotlin.text.Charsets

import kotlinx.android.synthetic.main.activity_add_receipt.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class AddReceiptActivity : AppCompatActivity() {

    /**
     * Raw "selected_date" extra, which must be in yyyy-MM-dd form for simpleDateFormat to parse
     * it.
     */
    private var selectedDate: String? = null
    /**
     * One pattern serves three uses: parsing the incoming date, showing dates in mDateInput and
     * sending receipt_date. No locale is given, so the default locale applies.
     */
    private val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
    private var mProgressDialog: ProgressDialog? = null
    /**
     * Set only by a ShopSelected event and null until then. Whether it is set decides which shop
     * views updateShopSection shows and whether shop_id is sent.
     */
    private var mShop: Shop? = null
    /**
     * Only toggles changeShopButton here. It does not fill mShop.
     */
    private var mShopId: String? = null
    /**
     * Last date picked in DateDialog, handed back to the dialog as its starting value. It stays
     * null until the user picks a date, even though the field shows the calendar date.
     */
    private var mUserInputDate: Date? = null
    private var mPhotoUri = ""
    /**
     * Codes stored at the same index as the spinner items, so arrCodes[selectedItemPosition]
     * yields the chosen currency.
     */
    private val arrCodes = ArrayList<String>()
    /**
     * Filled asynchronously by the ImageUtils callback and null until that callback runs, which
     * the photo click checks.
     */
    internal var mEncodedImage: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_receipt)
        EventBus.getDefault().register(this)
        val supportActionBar = supportActionBar

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true)
            supportActionBar.title = "Add Receipt"
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        mPhotoUri = intent.getStringExtra("photo_uri")
        photoImageView.setImageURI(mPhotoUri)

        ImageUtils.getBase64Image(this, mPhotoUri, object : ImageUtils.ImageCallback {
            override fun getEncodedImage(base64String: String) {
                mEncodedImage = base64String
            }
        })

        photoImageView.setOnClickListener {

            // A tap before encoding finishes only shows a toast.
            if (mEncodedImage == null) {
                Utils.showToastWithStatus("Preparing image view")
                return@setOnClickListener
            }

            val bm = ImageUtils.getBitmapFromBase64(mEncodedImage)
            if (bm != null) {
                // The decoded bitmap is written into the media store so an external viewer can
                // open it by URI. insertImage returns null on failure, hence the early return.
                val path = MediaStore.Images.Media.insertImage(contentResolver, bm, "Image Description", null)
                if (path == null) return@setOnClickListener
                val uri = Uri.parse(path)
                if (uri != null) {
                    val viewIntent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(viewIntent)
                }

                // Removes the temporary media-store copy after 2000 ms, giving the viewer time to
                // load it first.
                Handler().postDelayed({ contentResolver.delete(uri, null, null) }, 2000)
            }
        }

        selectedDate = intent.getStringExtra("selected_date")

        //selected date (from calendar)
        var calendarDate: Date? = null
        // On a parse failure calendarDate stays null.
        try {
            calendarDate = simpleDateFormat.parse(selectedDate)
        } catch (e: ParseException) {
            e.printStackTrace()
        }

        // Parsing and then formatting puts the shown date in yyyy-MM-dd form.
        mDateInput.setText(simpleDateFormat.format(calendarDate))

        //extract shop_id from intent, if available
        mShopId = intent.getStringExtra("shop_id")
        // With only shop_id set, mShop is still null, so updateShopSection below shows the select
        // button.
        if (mShopId != null) {
            changeShopButton.visibility = View.VISIBLE
        } else {
            changeShopButton.visibility = View.GONE
        }
        updateShopSection()

        // Built once, indeterminate and not cancelable, then shown and dismissed by uploadReceipt.
        mProgressDialog = ProgressDialog(this)
        mProgressDialog?.isIndeterminate = true
        mProgressDialog?.setCancelable(false)
        mProgressDialog?.setMessage("Submitting photo...")


        // build the currency list and preselect the currency of the user's country
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // API 19+ path: one spinner label per available currency, "CODE - display name", with
            // the bare code stored in arrCodes at the same index.
            val currencies = Currency.getAvailableCurrencies()
            val arrCurrencies = ArrayList<String>()

            for (currency in currencies) {
                arrCurrencies.add(currency.currencyCode + " - " + currency.displayName);
                arrCodes.add(currency.currencyCode)

                val format = NumberFormat.getCurrencyInstance();
                format.setCurrency(Currency.getInstance(currency.currencyCode));

                val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrCurrencies);
                //Setting the ArrayAdapter data on the Spinner
                mInputCurrency.adapter = adapter;

                // ReceiptUtils maps the user's country code to a currency code, and indexOf finds
                // that code's spinner position.
                val currencyCode = ReceiptUtils.getCurrencyCode(UserSettings.getSelectedCountryCode());
                if (currencyCode != null) {
                    val iCodePosition = arrCodes.indexOf(currencyCode);
                    mInputCurrency.setSelection(iCodePosition)
                }
            }
        } else {
            val arrCurrencies = ArrayList<String>()

            // Older path: currencies come from locales. Currency.getInstance throws for locales it
            // cannot map, and those are skipped. arrCurrencies skips duplicate labels, but
            // arrCodes gets every entry and is what the spinner shows.
            for (locale in Locale.getAvailableLocales()) {
                try {
                    val currency = Currency.getInstance(locale)
                    val currencyCode = currency.currencyCode
                    if (!arrCurrencies.contains(currencyCode + " - " + locale.getDisplayName()))
                        arrCurrencies.add(currencyCode + " - " + locale.getDisplayName())
                    arrCodes.add(currencyCode + " - " + locale.getDisplayName())
                } catch (e: Exception) {
                    // skip locales without a supported currency
                }

                arrCurrencies.sort()
            }

            val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, arrCodes);
            mInputCurrency.adapter = adapter;

            // On this path the looked-up value is matched against arrCodes, whose entries here are
            // whole "code - locale name" labels.
            val currencyCode = ReceiptUtils.getCurrencyCode16(UserSettings.getSelectedCountryCode());
            if (currencyCode != null) {
                val iCodePosition = arrCodes.indexOf(currencyCode);
                mInputCurrency.setSelection(iCodePosition)
            }
        }
        initClickListener()
    }

    private fun initClickListener() {
        submitButton.setOnClickListener { pushSubmitButton(it) }
        mDateInput.setOnClickListener { openDateDialog() }
        selectShopButton.setOnClickListener { pushSelectShopButton(it) }
    }

    fun pushSubmitButton(v: View) {

        // Rejects an invalid mPhotoUri before it is parsed.
        if (!StringUtils.isValid(mPhotoUri)) {
            Utils.showToastWithStatus("Invalid photo. Please select other photo.")
            return
        }

        val uri = Uri.parse(mPhotoUri)
        // The content URI is turned into a file path because uploadReceipt decodes the image from
        // a path.
        val path = MediaUtils.getRealPathFromURI(this, uri)
        uploadReceipt(path)
    }

    private fun openDateDialog() {

        // Opens with the last picked date, or null the first time. A null selection leaves both
        // the field and mUserInputDate unchanged.
        DateDialog.openDialog(this, mUserInputDate, object : DateDialog.Listener {
            override fun onSelectDate(date: Date?) {
                if (date != null) {
                    mUserInputDate = date
                    mDateInput.setText(simpleDateFormat.format(date))
                }
            }
        })
    }

    private fun pushSelectShopButton(v: View) {
        // The choice comes back as a ShopSelected event, not as an activity result.
        SelectShopActivity.openActivity(this)
    }

    override fun onDestroy() {
        // Unregistering before super.onDestroy stops later ShopSelected events from reaching this
        // activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(event: ShopEvents.ShopSelected) {
        if (event.mShop != null)
            updateShopInfo(event.mShop!!)
    }

    /**
     * Exactly one of the select button and the shop info layout is visible.
     */
    private fun updateShopSection() {
        if (mShop != null) {
            selectShopButton.visibility = View.GONE
            shopInfoLayout.visibility = View.VISIBLE
        } else {
            selectShopButton.visibility = View.VISIBLE
            shopInfoLayout.visibility = View.GONE
        }
    }

    private fun updateShopInfo(shop: Shop) {
        this.mShop = shop

        // The address text is only replaced when the shop has one, so otherwise the earlier text
        // stays.
        shopImageView.setImageURI(Uri.parse(shop.coverPhotoUrl))
        shopNameTextView.text = shop.name
        val address = shop.formattedAddress
        if (address != null)
            shopAddressTextView.text = address
        updateShopSection()
    }

    private fun uploadReceipt(photoPath: String) {
        // Sends whatever the date field shows, which is the intent date or a dialog pick, both in
        // yyyy-MM-dd.
        val receiptDate = mDateInput.text.toString()
        val amount = mInputAmount.text.toString()
        val currencyCode = arrCodes[mInputCurrency.selectedItemPosition];
        val params = HashMap<String, String>()

        // Disabling the button and showing the modal dialog blocks repeat submits until either
        // listener re-enables it.
        submitButton.isEnabled = false
        Utils.hideKeyboard(this)

        if (mProgressDialog != null) {
            mProgressDialog?.show()
        }

        // Decodes the file with 960 as the size argument, then passes the result through
        // correctPhotoRotation before encoding.
        val resizedBitmap = ImageUtils.decodeFileAndResizeBitmap(photoPath, 960)
        val bitmap = ImageUtils.correctPhotoRotation(photoPath, resizedBitmap)

        val baos = ByteArrayOutputStream()
        // JPEG at quality 90. Base64.DEFAULT wraps the output with line breaks.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos)
        val encodedImage = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)

        params["user_id"] = UserSettings.getUserId()
        params["image"] = encodedImage
        params["receipt_date"] = receiptDate
        if (currencyCode != null)
            params["currency"] = currencyCode

        // shop_id is sent only after a shop is chosen, and amount only when the field is
        // non-empty.
        if (mShop != null) {
            params["shop_id"] = mShop!!.getId().toString()
        }

        if (amount.isNotEmpty()) {
            params["amount"] = amount
        }

        // start() sends the request. Exactly one of the two listeners then runs.
        ReceiptAPI.Add(params, Response.Listener { response ->
            if (mProgressDialog != null) {
                mProgressDialog!!.dismiss()
            }

            // finish() only schedules teardown, so the toast and the event post below still run.
            submitButton.isEnabled = true
            finish()
            Utils.showToastWithStatus("Success uploading photo")

            // The response's "item" object becomes a Receipt and is broadcast as ReceiptPosted for
            // other subscribers.
            val jsonObj = response.optJSONObject("item")
            val createdReceipt = Receipt(jsonObj)

            EventBus.getDefault().post(ReceiptEvents.ReceiptPosted( createdReceipt))

        }, Response.ErrorListener { error ->
            if (error.networkResponse == null || error.networkResponse.data == null) {
                Utils.showToastWithStatus("Error submitting photo, please try again.")
            } else {
                try {
                    val errMessage = String(error.networkResponse.data, Charsets.UTF_8)
                    val errorJson = JSONObject(errMessage)
                    val errorStatus = errorJson.optString("status")
                    if (StringUtils.isValid(errorStatus))
                        Utils.showToastWithStatus(errorStatus)
                } catch (e: Exception) {
                    Utils.showToastWithStatus("Error submitting photo, please try again.")
                }
            }

            // Both outcomes dismiss the dialog and re-enable submit.
            if (mProgressDialog != null) {
                mProgressDialog!!.dismiss()
            }

            submitButton.isEnabled = true
        }).start()
    }

    companion object {
        /**
         * Passes photo_uri and selected_date but no shop_id, so screens opened this way keep
         * changeShopButton hidden.
         */
        fun openAddReceipt(context: Context, photoUri: String, date: String) {
            val intent = Intent(context, AddReceiptActivity::class.java)
            intent.putExtra("photo_uri", photoUri)
            intent.putExtra("selected_date", date)
            context.startActivity(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The Up arrow asks for confirmation first. Cancel has no listener and only closes the
        // dialog, and returning true consumes the event.
        if (item.itemId==android.R.id.home){

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Discard receipt")
            builder.setMessage("All receipt info will be discarded.")
            builder.setPositiveButton("Discard", DialogInterface.OnClickListener { dialog, which -> finish() })
            builder.setNegativeButton("Cancel", null)
            builder.show()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
