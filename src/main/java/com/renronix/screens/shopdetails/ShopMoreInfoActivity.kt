/*
 * Shows a scrollable list of a shop's business hours, halal details and other amenities, grouped
 * under headers. openActivity starts the activity and posts the Shop as a sticky EventBus event.
 * onCreate takes that event, or the shop retained across a configuration change, and finishes with
 * a toast if it has neither. It then flattens the shop's nullable fields into one ordered list of
 * Header and Info items, skipping null fields, and hands that list to MoreInfoAdapter. The adapter
 * picks a view holder by item type, and the Info holder bolds today's row and shows a status icon
 * chosen from the label text onCreate wrote.
 */
package com.renronix.screens.shopdetails

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renronix.R
import com.renronix.models.BusinessHours
import com.renronix.models.Header
import com.renronix.models.Info
import com.renronix.models.Shop
import com.renronix.utils.StringUtils
import com.renronix.utils.Utils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class ShopMoreInfoActivity : AppCompatActivity() {

    /**
     * Adapter over the list built in onCreate; that list is not changed after the adapter is
     * created, so no change notifications are sent.
     */
    inner class MoreInfoAdapter(private val mContext: Context, private val mItems: List<InfoItem>) :
        RecyclerView.Adapter<ViewHolder>() {

        /**
         * Returns the item's own type code, which onCreateViewHolder turns into a layout and
         * holder class.
         */
        override fun getItemViewType(position: Int): Int {
            return mItems[position].getInfoItemType()
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
            val viewHolder: ViewHolder
            val inflater = LayoutInflater.from(viewGroup.context)

            // TYPE_DETAILS gets the item_info layout with title, details and image; TYPE_HEADER
            // and any other code fall back to item_header with a HeaderViewHolder, so an item with
            // an unknown type must still be a Header or the cast in bindType fails.
            when (viewType) {
                InfoItem.TYPE_HEADER -> {
                    val itemView = inflater.inflate(R.layout.item_header, viewGroup, false)
                    viewHolder = HeaderViewHolder(itemView)
                }
                InfoItem.TYPE_DETAILS -> {
                    val itemView = inflater.inflate(R.layout.item_info, viewGroup, false)
                    viewHolder = InfoViewHolder(itemView)
                }
                else -> {
                    val itemView = inflater.inflate(R.layout.item_header, viewGroup, false)
                    viewHolder = HeaderViewHolder(itemView)
                }
            }

            return viewHolder
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Dispatches to the bindType override of the holder class picked in
            // onCreateViewHolder, so holder and item only match through getItemViewType.
            holder.bindType(mItems[position])
        }

        override fun getItemCount(): Int {
            return mItems.size
        }
    }

    /**
     * Base holder with an empty bindType, so the adapter can bind any row without knowing which
     * subclass it holds.
     */
    open inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal open fun bindType(item: InfoItem) {
        }
    }

    inner class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
        private val mTitleTextView: TextView = itemView.findViewById<View>(R.id.text_title) as TextView

        override fun bindType(item: InfoItem) {
            super.bindType(item)

            // Throws ClassCastException if a non-Header item reaches this holder.
            val headerItem = item as Header
            mTitleTextView.text = headerItem.title
        }
    }

    inner class InfoViewHolder(itemView: View) : ViewHolder(itemView) {
        private val mTitleTextView: TextView = itemView.findViewById<View>(R.id.text_title) as TextView
        private val mDetailsTextView: TextView = itemView.findViewById<View>(R.id.text_details) as TextView
        private val mDetailsImage: ImageView = itemView.findViewById<View>(R.id.image_view) as ImageView

        /**
         * The weekday is formatted once, when the holder is created, in Locale.US, giving full
         * English names such as Monday; business-hour titles must use that same spelling to be
         * highlighted.
         */
        private var sdf = SimpleDateFormat("EEEE", Locale.US);
        var d: Date = Date();
        private var dayOfTheWeek: String = sdf.format(d)

        override fun bindType(item: InfoItem) {
            super.bindType(item)

            val infoItem = item as Info
            mTitleTextView.text = infoItem.title
            mDetailsTextView.text = infoItem.details

            // Holders are recycled, so every branch sets the image visibility; otherwise a row
            // that once showed a status icon would keep it. The icon is shown only for the Status
            // row whose label is not Others.
            if (infoItem.title == "Status") {
                if (infoItem.details != "Others") {
                    mDetailsImage.visibility = View.VISIBLE
                    mDetailsImage.setImageResource(getHalalStatusImage(infoItem.details))

                } else {
                    mDetailsImage.visibility = View.GONE
                }
            } else {
                mDetailsImage.visibility = View.GONE
            }

            // Highlight the row for today's business hours
            if (dayOfTheWeek == infoItem.title) {
                // The NORMAL branch below is needed as well, because a recycled holder would
                // otherwise keep the bold text of today's row.
                mTitleTextView.setTypeface(null, Typeface.BOLD);
                mDetailsTextView.setTypeface(null, Typeface.BOLD);
            } else {
                mTitleTextView.setTypeface(null, Typeface.NORMAL);
                mDetailsTextView.setTypeface(null, Typeface.NORMAL);
            }

        }
    }

    /**
     * Kept in a field so onRetainCustomNonConfigurationInstance can return it to the next instance
     * after a configuration change.
     */
    private var shop: Shop? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shop_more_info)

        //////////////////////////////////////////////////////////////////////////////////
        // Initialize shop.                                                             //
        //////////////////////////////////////////////////////////////////////////////////
        shop = lastCustomNonConfigurationInstance as? Shop ?: EventBus.getDefault().removeStickyEvent(Shop::class.java)

        // This path is taken when no sticky Shop is waiting; a configuration change keeps the shop
        // it already had.
        if (shop == null) {
            // Nothing can be shown without a shop, so the error is reported and the activity
            // closes; the return keeps the rest of onCreate from running.
            Timber.d("Error opening more info.")
            Utils.showToastWithStatus("Error opening more info.")
            finish()
            return
        }

        //////////////////////////////////////////////////////////////////////////////////
        // Initialize views.                                                            //
        //////////////////////////////////////////////////////////////////////////////////
        val actionBar = supportActionBar
        // supportActionBar is null when the theme has no action bar, in which case the up arrow
        // and title are skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.title = shop?.name
        }

        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        mRecyclerView.layoutManager = LinearLayoutManager(mRecyclerView.context)

        // Items are appended in display order: business hours, then halal info, then others.
        val infoItems = ArrayList<InfoItem>()
        val businessHours = shop?.businessHours
        if (businessHours != null) {
            // The header is added before the loop, so it appears even when every day is skipped.
            infoItems.add(Header("Business Hours"))
            for (day: BusinessHours.Day in businessHours.days) {
                val name = day.name
                val openingHours = day.openingHours
                // A day is listed only when both its name and its hours pass StringUtils.isValid;
                // its name becomes the row title that InfoViewHolder compares with today's
                // weekday.
                if (StringUtils.isValid(name) && StringUtils.isValid(openingHours)) {
                    infoItems.add(Info(name, openingHours))
                }
            }
        }

        /////////////////////////////////////////////////////////////////
        // Halal information details //
        /////////////////////////////////////////////////////////////////
        val halalInfo = shop?.halalInfo
        if (halalInfo != null) {
            val statusDate = halalInfo.statusDate
            var statusDateString: String? = null
            if (statusDate != null) {
                // Formats as full month name, day and four-digit year in US English, whatever the
                // device locale.
                statusDateString =
                    SimpleDateFormat("MMMM d, yyyy", Locale.US).format(statusDate)
            }
            val description = halalInfo.description
            val servesAlcohol = halalInfo.servesAlcohol
            val servesPork = halalInfo.servesPork
            val muslimOwner = halalInfo.muslimOwner
            val muslimCook = halalInfo.muslimCook

            // Added whenever halalInfo exists, even if none of the rows below follow it.
            infoItems.add(Header("Halal Info"))
            var statusDetails: String? = null
            if (halalInfo.status != null) {
                // These labels are matched again as text in getHalalStatusImage, so renaming one
                // here needs the same change there or its icon is lost; Others hides the icon.
                statusDetails = when (halalInfo.status) {
                    Shop.HalalStatus.HALAL_CERTIFIED -> "Halal Certified"
                    Shop.HalalStatus.HALAL -> "Halal"
                    Shop.HalalStatus.HALAL_FRIENDLY -> "Halal Friendly"
                    Shop.HalalStatus.VEGETARIAN -> "Vegetarian"
                    Shop.HalalStatus.VEGAN -> "Vegan"
                    Shop.HalalStatus.VEGAN_FRIENDLY -> "Vegan Friendly"
                    else -> "Others"
                }
                infoItems.add(Info("Status", statusDetails))
            }
            if (statusDateString != null) {
                infoItems.add(Info("Status Date", statusDateString))
            }
            if (description.isNotEmpty()) {
                Timber.d("Description $description")
                infoItems.add(Info("Description", description))
            }
            if (muslimOwner != null) {
                infoItems.add(Info("Muslim Owner", if (muslimOwner) "Yes" else "No"))
            }
            if (muslimCook != null) {
                infoItems.add(Info("Muslim Chef", if (muslimCook) "Yes" else "No"))
            }
            if (servesAlcohol != null) {
                infoItems.add(Info("Serves Alcohol", if (servesAlcohol) "Yes" else "No"))
            }
            if (servesPork != null) {
                infoItems.add(Info("Serves Pork", if (servesPork) "Yes" else "No"))
            }
        }

        /////////////////////////////////////////////////////////////////
        // Other information details //
        /////////////////////////////////////////////////////////////////
        val otherInfoItems = ArrayList<InfoItem>()

        // Each nullable value below becomes a row only when present, and each boolean is shown as
        // Yes or No.
        val parking = shop?.parking
        val freeWifi = shop?.freeWifi
        val restroom = shop?.restroom
        val prayerRoom = shop?.prayerRoom
        val privateRoom = shop?.privateRoom
        val englishSpeakingStaff = shop?.englishSpeakingStaff
        val englishMenu = shop?.englishMenu
        val takeAway = shop?.takeAway
        val seatCount = shop?.seatCount
        val creditCard = shop?.creditCard

        var budget = shop?.budget
        // Builds a tilde followed by the currency and the average appended as text, so currency ¥
        // and average 1500 give ~¥1500.
        if (budget != null) {
            var budgetDetails = ""
            budgetDetails += "~"
            budgetDetails += budget?.currency
            budgetDetails += budget?.average
            val budgetInfo = Info("Budget", budgetDetails)
            otherInfoItems.add(budgetInfo)
        }

        if (parking != null) {
            otherInfoItems.add(Info("Parking", if (parking) "Yes" else "No"))
        }
        if (freeWifi != null) {
            otherInfoItems.add(Info("Free wifi", if (freeWifi) "Yes" else "No"))
        }
        if (restroom != null) {
            otherInfoItems.add(Info("Restroom", if (restroom) "Yes" else "No"))
        }
        if (prayerRoom != null) {
            otherInfoItems.add(Info("Prayer room", if (prayerRoom) "Yes" else "No"))
        }
        if (privateRoom != null) {
            otherInfoItems.add(Info("Private room", if (privateRoom) "Yes" else "No"))
        }
        if (englishSpeakingStaff != null) {
            otherInfoItems.add(
                Info(
                    "English speaking staff",
                    if (englishSpeakingStaff) "Yes" else "No"
                )
            )
        }
        if (englishMenu != null) {
            otherInfoItems.add(Info("English menu", if (englishMenu) "Yes" else "No"))
        }
        if (takeAway != null) {
            otherInfoItems.add(Info("Take away", if (takeAway) "Yes" else "No"))
        }
        if (seatCount != null) {
            // Appending to an empty string turns the count into text, so 40 seats show as 40.
            var seatCountString = ""
            seatCountString += seatCount
            otherInfoItems.add(Info("Seats", seatCountString))
        }
        // Builds up to three lines: acceptance, then the condition if not empty, then the
        // providers. For example, accepted with condition Over 3000 and providers [Visa, JCB]
        // gives Accepted, Over 3000 and Visa, JCB on separate lines.
        if (creditCard != null) {
            var creditCardInfo = ""

            var accepted = creditCard.accepted
            var condition = creditCard.condition
            if (accepted) {
                creditCardInfo = "Accepted"
            } else {
                creditCardInfo = "Not accepted"
            }
            if (condition.isNotEmpty()) {
                creditCardInfo += "\n" + condition
            }

            val providers = creditCard.providers
            if (providers != null) {
                // A list's toString such as [Visa, JCB] becomes Visa, JCB once the brackets are
                // stripped; a bracket inside a provider name is removed too.
                creditCardInfo += "\n" + providers.toString().replace("[", "").replace("]", "")
            }

            val creditCardInfoItem = Info("Credit card", creditCardInfo)
            otherInfoItems.add(creditCardInfoItem)
        }

        // Unlike the two sections above, this header is added only when at least one row exists.
        if (otherInfoItems.size > 0) {
            infoItems.add(Header("Others"))
            otherInfoItems.forEach {
                infoItems.add(it)
            }
        }

        val adapter = MoreInfoAdapter(this, infoItems)
        mRecyclerView.adapter = adapter
    }

    /**
     * Hands the shop to the instance recreated after a configuration change, which reads it
     * through lastCustomNonConfigurationInstance because the sticky event was already removed.
     */
    override fun onRetainCustomNonConfigurationInstance(): Any? = shop

    override fun onBackPressed() {
        //////////////////////////////////////////////////////////////////////////////////
        // Action when back button is pressed.                                          //
        //////////////////////////////////////////////////////////////////////////////////
        super.onBackPressed()
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate closes this screen, returning to whatever started it.
        return if (item.itemId == android.R.id.home) {
            finish()
            return true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Maps the status label text produced in onCreate to its drawable; null or any unmatched label
     * returns 0. bindType calls it only for the Status row when the label is not Others.
     */
    private fun getHalalStatusImage(details: String?): Int {

        if (details != null) {
            when (details) {
                "Vegan Friendly" -> return R.drawable.ic_vegan_friendly
                "Halal Friendly" -> return R.drawable.ic_halal_friendly
                "Halal Certified" -> return R.drawable.ic_halal_certified
                "Halal" -> return R.drawable.ic_halal
                "Vegan" -> return R.drawable.ic_vegan
                "Vegetarian" -> return R.drawable.ic_vegetarian
            }
        }
        return 0
    }

    companion object {

        /**
         * The shop travels through EventBus rather than in the Intent, so the Intent carries no
         * extras.
         */
        fun openActivity(context: Context, shop: Shop) {
            context.startActivity(Intent(context, ShopMoreInfoActivity::class.java))
            // The activity is started first and the shop is posted afterwards, which still works
            // because onCreate runs later and reads the sticky event. onCreate removes that event,
            // so each posted shop is read only once; a recreated activity keeps the shop it had.
            EventBus.getDefault().postSticky(shop)
        }
    }
}
