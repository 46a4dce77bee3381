/*
 * Shows a titled button in a list. Tapping it opens a dialog for choosing which kind of place to
 * add: shop, mosque, market or hotel. The constructor stores the title and activity, and bind puts
 * the title on the button and routes taps to showAddNewPlacePopUp. That method inflates the dialog
 * layout, builds the AlertDialog and gives every choice a listener. Each choice opens the
 * add-place screen with the matching search type and then dismisses the dialog, while the close
 * button only dismisses it.
 */
package com.renronix.viewmodels

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.airbnb.epoxy.EpoxyModelWithHolder
import com.renronix.R
import com.renronix.screens.AddNewPlaceActivity
import com.renronix.utils.SearchType
import com.renronix.utils.UserSettings

class SortButtonViewModel(context: Activity, title : String) : EpoxyModelWithHolder<SortButtonViewModel.SortButtonViewHolder>() {

    /**
     * Both fields are set in init from the constructor arguments, so activity is non-null by the
     * time any click reaches showAddNewPlacePopUp.
     */
    private var title = ""
    private var activity :Activity? = null

    init {
        this.title= title
        this.activity = context
    }

    override fun bind(holder: SortButtonViewHolder) {
        holder.buttonTitle.text = title
        holder.buttonTitle.setOnClickListener { showAddNewPlacePopUp() }
    }

    override fun createNewHolder(): SortButtonViewHolder = SortButtonViewHolder()

    private fun showAddNewPlacePopUp(){
        val dialogBuilder = AlertDialog.Builder(activity!!)
        val layoutInflater = activity!!.layoutInflater
        // Inflated without a parent. The view is attached only when setView hands it to the dialog
        // builder.
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_new_place, null)

        // These casts require the ids to exist in dialog_add_new_place with these view types. A
        // missing id or a different type throws when the dialog is opened.
        val buttonClose = dialogView.findViewById(R.id.button_close) as LinearLayout
        val addSelectionShopLayout = dialogView.findViewById(R.id.add_selection_shop_layout) as RelativeLayout
        val addSelectionMosqueLayout = dialogView.findViewById(R.id.add_selection_mosque_layout) as RelativeLayout
        val addSelectionMarketLayout = dialogView.findViewById(R.id.add_selection_market_layout) as RelativeLayout
        val addSelectionHotelLayout = dialogView.findViewById(R.id.add_selection_hotel_layout) as RelativeLayout

        dialogBuilder.setView(dialogView)
        val alertDialog = dialogBuilder.create()
        // The transparent window background lets the dialog layout's own shape show instead of the
        // default dialog frame. The window is read after create, once the dialog exists.
        alertDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        buttonClose.setOnClickListener {
            alertDialog.dismiss()
        }

        addSelectionShopLayout.setOnClickListener {
            // Only the shop choice records a source value in the user settings before opening the
            // screen. The other three choices go straight to the screen.
            UserSettings.setSourceFrom(50)
            AddNewPlaceActivity.openActivity(activity!!, SearchType.SHOP.type)
            alertDialog.dismiss()
        }

        addSelectionMosqueLayout.setOnClickListener {
            AddNewPlaceActivity.openActivity(activity!!, SearchType.MOSQUE.type)
            alertDialog.dismiss()
        }
        addSelectionMarketLayout.setOnClickListener {
            AddNewPlaceActivity.openActivity(activity!!, SearchType.MARKET.type)
            alertDialog.dismiss()
        }
        addSelectionHotelLayout.setOnClickListener {
            AddNewPlaceActivity.openActivity(activity!!, SearchType.HOTEL.type)
            alertDialog.dismiss()
        }
        // Shown only after every listener is attached. Each choice dismisses the dialog after
        // starting the screen, so the dialog does not remain when the user comes back.
        alertDialog.show()
    }

    override fun getDefaultLayout(): Int = R.layout.viewmodel_sort_button

    class SortButtonViewHolder() : NewBaseEpoxyHolder() {
        val buttonTitle by bind<TextView>(R.id.button_title)
    }

    /**
     * Full span, so the button sits alone on its row.
     */
    override fun getSpanSize(totalSpanCount: Int, position: Int, itemCount: Int): Int {
        return totalSpanCount
    }
}
