/*
 * Shows a list of conversations: it starts with a spinner and can switch to a single empty-state
 * row. Deleting a row first asks the server through ChatAPI, and the model is only removed once
 * that request succeeds. On error the failure is only logged.
 */
package com.renronix.adapters

import android.app.Activity
import com.airbnb.epoxy.EpoxyAdapter
import com.android.volley.Response
import com.renronix.models.Conversation
import com.renronix.networking.ChatAPI
import com.renronix.viewmodels.ChatViewModel
import com.renronix.viewmodels.EmptyDataViewModel
import com.renronix.viewmodels.SpinnerViewModel
import org.json.JSONObject
import timber.log.Timber

class ChatAdapter(private val activity: Activity) : EpoxyAdapter() {

    private val noDataView : EmptyDataViewModel = EmptyDataViewModel("No chats available")
    private val spinnerView : SpinnerViewModel = SpinnerViewModel()

    init {
        addModel(spinnerView)
    }

    /**
     * position indexes the adapter's current models, so it must match the displayed row; non-chat
     * rows such as the spinner are ignored.
     */
    fun removeConversation(position: Int) {
        val item = models[position]
        if (item is ChatViewModel) {
            ChatAPI.DeleteConversation(item.conversation.id,
                Response.Listener<JSONObject> {
                    removeModel(item)
                },
                Response.ErrorListener {
                    Timber.d("error: " + it)
                }).start()
        }
    }

    /**
     * The spinner is removed before every new row, so loaded conversations take its place.
     */
    fun addConversation(conversation: Conversation) {
        removeModel(spinnerView)
        addModel(ChatViewModel(activity, conversation))
    }

    fun addSpinner() {
        addModel(spinnerView)
    }

    fun showNoDataView() {
        removeAllModels()
        addModel(noDataView)
    }

    fun clearAll() {
        removeAllModels()
    }
}
