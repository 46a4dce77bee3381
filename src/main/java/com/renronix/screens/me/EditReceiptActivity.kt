/*
 * Lets the user change an existing receipt's shop, amount and currency, then sends the change to
 * the server. openActivity starts the screen and posts the ReceiptViewModel as a sticky EventBus
 * event, and onCreate takes it from there to fill the form. A new shop arrives as a ShopSelected
 * event after SelectShopActivity is opened, and it is kept in mShop. Saving builds a parameter map
 * for ReceiptAPI.EditReceipt. On success the view model is updated and ReceiptEdited is posted.
 * The activity is registered on EventBus from onCreate until onDestroy, so it receives shop events
 * only while it exists.
 */
package com.renronix.screens.me

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Response
import com.facebook.drawee.view.SimpleDraweeView
import com.google.android.material.textfield.TextInputEditText
import com.renronix.R
import com.renronix.events.ReceiptEvents
import com.renronix.events.ShopEvents
import com.renronix.models.Receipt
import com.renronix.models.Shop
import com.renronix.networking.ReceiptAPI
import com.renronix.screens.post.SelectShopActivity
import com.renronix.screens.shopdetails.ShopDetailsActivity
import com.renronix.utils.ReceiptUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import com.renronix.utils.Utils
import com.renronix.viewmodels.ReceiptViewModel
import com.renronix.widgets.photoviewer.PhotoViewerActivity

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject

class EditReceiptActivity : AppCompatActivity() {

    /**
     * Set only by onCreate from the view model; only its id is sent on save.
     */
    private var mReceipt: Receipt? = null
    /**
     * Null until a shop is picked on this screen, so a shop_id is sent only after a pick here.
     */
    private var mShop: Shop? = null
    private var mProgressDialog: ProgressDialog? = null
    private var editingReceiptViewModel: ReceiptViewModel? = null
    /**
     * Currency codes in the same order as the spinner's rows, so a spinner position can be used
     * directly as an index here.
     */
    private val arrCodes = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_receipt)
        // Registered before the early finish below so that the unregister in onDestroy always has
        // a matching registration.
        EventBus.getDefault().register(this)

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Edit Receipt"
        }

        // Taking the view model removes the sticky event posted by openActivity, so a later
        // opening never reuses it; a configuration change keeps the one it had. When it is absent,
        // mReceipt stays null and the screen closes.
        editingReceiptViewModel = lastCustomNonConfigurationInstance as? ReceiptViewModel ?: EventBus.getDefault().removeStickyEvent(ReceiptViewModel::class.java)
        mReceipt = editingReceiptViewModel?.receipt

        if (mReceipt == null) {
            finish()
            return
        }

        // A local non-null copy, because the mutable property mReceipt cannot be smart-cast.
        val receipt = mReceipt ?: return

        // Not cancelable, so the user cannot act on the form while a request is running; it is
        // dismissed in both response listeners.
        mProgressDialog = ProgressDialog(this).apply {
            isIndeterminate = true
            setCancelable(false)
            setMessage("Updating receipt...")
        }

        // A receipt that already has a shop shows its card, which opens the shop's details, in
        // place of the select button.
        receipt.shop?.let { shop ->
            findViewById<LinearLayout>(R.id.shopSectionLayout).visibility = View.VISIBLE
            findViewById<Button>(R.id.selectShopButton).visibility = View.GONE
            findViewById<SimpleDraweeView>(R.id.shopImageView).setImageURI(Uri.parse(shop.coverPhotoUrl))
            findViewById<TextView>(R.id.shopNameTextView).text = shop.name
            findViewById<TextView>(R.id.shopAddressTextView).text = shop.formattedAddress
            findViewById<LinearLayout>(R.id.shopSectionLayout).setOnClickListener {
                ShopDetailsActivity.open(this@EditReceiptActivity, shop)
            }
        } ?: run {
            findViewById<LinearLayout>(R.id.shopSectionLayout).visibility = View.GONE
            findViewById<Button>(R.id.selectShopButton).visibility = View.VISIBLE
        }

        // Prefills the amount field, so saving without an edit resends the current amount.
        findViewById<TextInputEditText>(R.id.mInputAmount).setText(receipt.getAmountString(receipt.amount))

        // The receipt photo is shown only when there is a cover URL; tapping it opens a
        // full-screen viewer titled with the receipt's date.
        receipt.coverPhotoUrl?.let { url ->
            findViewById<SimpleDraweeView>(R.id.imgReceipt).visibility = View.VISIBLE
            findViewById<SimpleDraweeView>(R.id.imgReceipt).setImageURI(Uri.parse(url))
            findViewById<SimpleDraweeView>(R.id.imgReceipt).setOnClickListener {
                PhotoViewerActivity.openPagerActivity(this@EditReceiptActivity, receipt.formattedDate, receipt.coverPhotoUrl)
            }
        } ?: run {
            findViewById<SimpleDraweeView>(R.id.imgReceipt).visibility = View.GONE
        }

        // On API 19 and up the rows read "CODE - name" while arrCodes gets the bare code at the
        // same index; for example, if row 3 reads "EUR - Euro", arrCodes[3] is "EUR".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            val availableCurrencies = Currency.getAvailableCurrencies()
            val tempAvailabledCurrencies = ArrayList<String>()
            availableCurrencies.forEach {
                tempAvailabledCurrencies.add("${it.currencyCode} - ${it.displayName}")
                arrCodes.add(it.currencyCode)
                NumberFormat.getCurrencyInstance().apply {
                    currency = Currency.getInstance(it.currencyCode)
                }
            }
            val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, tempAvailabledCurrencies)
            findViewById<Spinner>(R.id.mInputCurrency).adapter = adapter
            // The receipt's own currency is preselected only when the user's selected country maps
            // to a currency code.
            if (ReceiptUtils.getCurrencyCode(UserSettings.getSelectedCountryCode()) != null) {
                var index = arrCodes.indexOf(receipt.currency)
                findViewById<Spinner>(R.id.mInputCurrency).setSelection(index)
            }
        } else {
            // The spinner lists arrCodes itself, so a position indexes it when saving.
            val codes = arrCodes
            // Before API 19, codes are gathered from every available locale; Currency.getInstance
            // throws for locales with no country, and those locales are skipped.
            val locales = Locale.getAvailableLocales()
            for (locale in locales) {
                try {
                    val code = Currency.getInstance(locale).currencyCode
                    // A currency shared by several locales is added only once.
                    if (!codes.contains(code)) {
                        codes.add(code)
                    }
                } catch (ignored: Exception) {
                }
                // After the codes are sorted, spinner rows and arrCodes still match because they
                // are the same list.
                codes.sort()
                val adapter = ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, codes)
                findViewById<Spinner>(R.id.mInputCurrency).adapter = adapter
                val defaultCurrencyCode = ReceiptUtils.getCurrencyCode(UserSettings.getSelectedCountryCode())
                if (defaultCurrencyCode != null) {
                    // Here the user's default currency is preselected, not the receipt's.
                    val index = arrCodes.indexOf(defaultCurrencyCode)
                    findViewById<Spinner>(R.id.mInputCurrency).setSelection(index)
                }
            }
        }
        initClickListener()
    }

    /**
     * The change and select buttons both open shop selection; only one of them is shown at a time.
     */
    private fun initClickListener() {
        findViewById<Button>(R.id.changeShopButton).setOnClickListener {
            pushChangeShopButton(it)
        }
        findViewById<Button>(R.id.saveEditReceiptButton).setOnClickListener {
            pushSaveButton(it)
        }
        findViewById<Button>(R.id.selectShopButton).setOnClickListener {
            pushSelectShopButton(it)
        }
    }

    private fun pushChangeShopButton(v: View) {
        // No result is read back here; the chosen shop comes back through the ShopSelected
        // subscriber.
        SelectShopActivity.openActivity(this)
    }

    private fun pushSaveButton(v: View) {
        val amount = findViewById<TextInputEditText>(R.id.mInputAmount).text.toString()
        // Only an empty field is rejected; the text is not parsed here.
        if (amount.length > 0) {
            saveEditReceipt()
        } else {
            Utils.showToastWithStatus("Amount can not be empty!")
        }
    }

    private fun pushSelectShopButton(v: View) {
        SelectShopActivity.openActivity(this)
    }

    /**
     * Keeps the same view model across a configuration change; onCreate reads it back through
     * lastCustomNonConfigurationInstance.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? = editingReceiptViewModel

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    @Subscribe
    fun onEventMainThread(event: ShopEvents.ShopSelected) {
        // An event with no shop is ignored, so the current selection stays.
        event.mShop?.let {
            updateShopInfo(it)
        }
    }

    /**
     * Shows the shop card and the change button once a shop has been chosen here; otherwise only
     * the select button is shown.
     */
    private fun updateShopSection() {
        if (mShop != null) {
            findViewById<Button>(R.id.selectShopButton).visibility = View.GONE
            findViewById<Button>(R.id.changeShopButton).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.shopSectionLayout).visibility = View.VISIBLE
        } else {
            findViewById<Button>(R.id.selectShopButton).visibility = View.VISIBLE
            findViewById<Button>(R.id.changeShopButton).visibility = View.GONE
            findViewById<LinearLayout>(R.id.shopSectionLayout).visibility = View.GONE
        }
    }

    private fun updateShopInfo(shop: Shop) {
        mShop = shop
        findViewById<SimpleDraweeView>(R.id.shopImageView).setImageURI(Uri.parse(shop.coverPhotoUrl))
        findViewById<TextView>(R.id.shopNameTextView).text = shop.name
        // A shop with no formatted address leaves the previous address text unchanged.
        shop.formattedAddress?.let {
            findViewById<TextView>(R.id.shopAddressTextView).text = it
        }
        updateShopSection()
    }

    private fun saveEditReceipt() {
        val amount = findViewById<TextInputEditText>(R.id.mInputAmount).text.toString()
        // The position indexes arrCodes, because both branches of onCreate build the spinner rows
        // in the same order as arrCodes.
        var selectedCurrencyPosition = findViewById<Spinner>(R.id.mInputCurrency).selectedItemPosition
        val currencyCode = arrCodes[selectedCurrencyPosition]
        val params = HashMap<String, String>()
        findViewById<Button>(R.id.saveEditReceiptButton).let {
            // Disabled until either listener runs, so repeated taps cannot send duplicate
            // requests.
            it.isEnabled = false
        }

        Utils.hideKeyboard(this)
        mProgressDialog?.show()

        params["id"] = mReceipt?.id.toString()
        // shop_id is left out when no shop was picked on this screen.
        if (mShop != null) {
            params["shop_id"] = mShop!!.id.toString()
        }

        if (amount.length > 0) {
            params["amount"] = amount
        }
        params["currency"] = currencyCode

        // On success the screen closes, the "item" object is parsed into a Receipt, and that
        // Receipt goes into the shared view model and a ReceiptEdited event.
        ReceiptAPI.EditReceipt(params, Response.Listener { response ->
            mProgressDialog?.dismiss()
            findViewById<Button>(R.id.saveEditReceiptButton).isEnabled = true
            finish()
            Utils.showToastWithStatus("Success editing receipt")
            val result = response.optJSONObject("item")
            val receipt = Receipt(result)
            editingReceiptViewModel?.updateReceipt(receipt)
            EventBus.getDefault().post(ReceiptEvents.ReceiptEdited(receipt, editingReceiptViewModel))
        }, Response.ErrorListener { error ->
            if (error.networkResponse != null && error.networkResponse.data != null) {
                try {
                    val responseString = String(error.networkResponse.data)
                    val jsonObject = JSONObject(responseString)
                    var errorMessage = jsonObject.optString("status")
                    if (StringUtils.isValid(errorMessage)) {
                        Utils.showToastWithStatus(errorMessage)
                    }
                } catch (ex: Exception) {
                    Utils.showToastWithStatus("Error submitting receipt, please try again.")
                }
            } else {
                Utils.showToastWithStatus("Error submitting receipt, please try again.")
            }
            // On every failure path, the dialog is dismissed and the button is enabled again so
            // the user can retry.
            mProgressDialog?.dismiss()
            findViewById<Button>(R.id.saveEditReceiptButton).isEnabled = true
        }).start()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The action bar's up arrow only closes the screen and leaves the receipt unchanged.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {

        /**
         * The sticky post comes after startActivity because the new activity's onCreate runs
         * later, on the main thread. The sticky event is kept until that onCreate removes it. A
         * newer post of the same class replaces the older one.
         */
        fun openActivity(context: Context, receiptViewModel: ReceiptViewModel) {
            val intent = Intent(context, EditReceiptActivity::class.java)
            context.startActivity(intent)
            EventBus.getDefault().postSticky(receiptViewModel)
        }
    }
}
