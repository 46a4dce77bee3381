/*
 * Builds a chat thread from older history added through addOldMessage, from live messages and
 * photos appended through addNewMessage and addNewMedia, and from spinners for the first load and
 * for paging. History goes at the top, under an accept-chat banner and a date header for each day.
 * New items go at the bottom and get a date header only when the day changes. A message is drawn
 * as outgoing when its user id matches the stored user id, otherwise as incoming. The fullscreen
 * spinner shows until the first old message arrives.
 */
package com.renronix.adapters

import android.app.Activity
import com.airbnb.epoxy.EpoxyAdapter
import com.renronix.models.Chat
import com.renronix.utils.DateFormatter
import com.renronix.utils.UserSettings
import com.renronix.viewmodels.AcceptChatViewModel
import com.renronix.viewmodels.ChatDateViewModel
import com.renronix.viewmodels.IncomingImageViewModel
import com.renronix.viewmodels.IncomingMessageViewModel
import com.renronix.viewmodels.OutcomingImageViewModel
import com.renronix.viewmodels.OutcomingMessageViewModel
import com.renronix.viewmodels.SpinnerViewModel
import java.util.Date

/**
 * acceptedText feeds the banner created on the first addOldMessage, so it can be cleared before
 * that banner exists.
 */
class ChatDetailsAdapter (private val activity: Activity, private  var acceptedText: String): EpoxyAdapter() {

    private val spinnerView : SpinnerViewModel = SpinnerViewModel(SpinnerViewModel.SpinnerType.FULLSCREEN)
    private var acceptChatViewModel : AcceptChatViewModel? = null
    private var chatDateViewModel : ChatDateViewModel? = null
    private var currentDate : Date? = null
    private val loadMorespinnerView : SpinnerViewModel = SpinnerViewModel(SpinnerViewModel.SpinnerType.ROW)

    init {
        addModel(spinnerView)
    }

    /**
     * Clearing the field also affects a banner not yet built; an existing banner is hidden and
     * redrawn.
     */
    fun hidePendingTextMessage() {
        acceptedText = ""
        if (acceptChatViewModel != null) {
            acceptChatViewModel!!.hideText()
            notifyModelChanged(acceptChatViewModel)
        }
    }

    /**
     * chatDateViewModel is the most recently created history header, which sits directly under the
     * banner, so the row spinner appears at the very top of the messages. Nothing is shown before
     * any history has loaded.
     */
    fun addLoadMoreSpinner() {
        if (chatDateViewModel != null) {
            insertModelBefore(loadMorespinnerView, chatDateViewModel!!)
        }
    }

    fun removeLoadMoreSpinner() {
        removeModel(loadMorespinnerView)
    }

    fun removeSpinner() {
        removeModel(spinnerView)
    }

    /**
     * Only the last model is checked, so a date header is added whenever the list ends with
     * anything other than a message or image row, such as a header or spinner.
     */
    fun addNewMedia(message: Chat, photoUri: String) {
        val position = models.size - 1 // -1 so we compare against the last item, not the one after that
        if (!isPreviousSameDate(position, message.postedDate)) {
            addModel(ChatDateViewModel(message.displayPostedDate))
        }

        // A message without a user, or from the stored user, is shown as outgoing.
        if (message.user != null  && !message.user.getId().toString().equals(UserSettings.getUserId())) {
            addModel(IncomingImageViewModel(activity, message, photoUri))
        } else {
            addModel(OutcomingImageViewModel(activity, message, photoUri))
        }
    }

    fun addNewMessage(message: Chat) {
        val position = models.size - 1 // -1 so we compare against the last item, not the one after that
        if (!isPreviousSameDate(position, message.postedDate)) {
            addModel(ChatDateViewModel(message.displayPostedDate))
        }

        if (message.user != null  && !message.user.getId().toString().equals(UserSettings.getUserId())) {
            addModel(IncomingMessageViewModel(activity, message))
        } else {
            addModel(OutcomingMessageViewModel(activity, message))
        }
    }

    /**
     * Each message goes directly under the current date header, above messages already added for
     * that day, and each new header goes directly under the banner. History fed newest-first
     * therefore reads oldest-first on screen. Example: messages at 15:00 then 10:00 on one day
     * give header, 10:00, 15:00.
     */
    fun addOldMessage(message: Chat) {
        removeModel(spinnerView)

        if (acceptChatViewModel == null) {
            acceptChatViewModel = AcceptChatViewModel(acceptedText)
            addModel(acceptChatViewModel!!)
        }

        // A null chatDateViewModel forces a fresh header below; this happens on the first message
        // and whenever the day differs from the last one seen.
        if (currentDate == null) {
            currentDate = message.postedDate
            chatDateViewModel = null //we need new date
        } else if (!DateFormatter.isSameDay(currentDate!!, message.postedDate)) {
            currentDate = message.postedDate
            chatDateViewModel = null //we need new date
        }

        if (chatDateViewModel == null) {
            chatDateViewModel = ChatDateViewModel(message.displayPostedDate)
            insertModelAfter(chatDateViewModel!!, acceptChatViewModel!!)
        }

        // Non-text messages without a photo add no row at all.
        if (message.user.getId().toString().equals(UserSettings.getUserId())) {
            if (message.type == "text") {
                insertModelAfter(OutcomingMessageViewModel(activity, message), chatDateViewModel!!)
            } else if (message.photo != null) {
                val url = message.photo!!.url
                insertModelAfter(OutcomingImageViewModel(activity, message, url), chatDateViewModel!!)
            }
        } else {
            if (message.type == "text") {
                insertModelAfter(IncomingMessageViewModel(activity, message), chatDateViewModel!!)
            } else if (message.photo != null) {
                val url = message.photo!!.url
                insertModelAfter(IncomingImageViewModel(activity, message, url), chatDateViewModel!!)
            }
        }
    }

    /**
     * Returns false for position 0 or below, for an index past the end, and for rows that carry no
     * date, so the caller then adds a header. Example: models [banner, header, message] give
     * position 2, which compares against that message's raw date.
     */
    private fun isPreviousSameDate(position: Int, dateToCompare: Date): Boolean {
        if (position <= 0)
            return false

        if (models.size <= position)
            return false

        val item = models[position]

        when (item) {
            is OutcomingMessageViewModel -> return DateFormatter.isSameDay(dateToCompare, item.rawDate)
            is IncomingMessageViewModel -> return DateFormatter.isSameDay(dateToCompare, item.getRawDate())
            is OutcomingImageViewModel -> return DateFormatter.isSameDay(dateToCompare, item.rawDate)
            is IncomingImageViewModel -> return DateFormatter.isSameDay(dateToCompare, item.getRawDate())
            else -> return false
        }
    }

}
