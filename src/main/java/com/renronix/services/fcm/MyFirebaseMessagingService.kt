/*
 * Handles Firebase Cloud Messaging token refreshes and incoming messages. A new token is
 * registered with AppEventsLogger and stored through FcmUtils. A message that NotificationsManager
 * can present as a card is parsed into the alert and payloadHash fields, then prepared on a
 * separate Looper thread. The service thread blocks until that card is posted or fails. Every
 * other message follows a generic path: it reads the body, title and routing keys from the data,
 * updates the unseen counters in UserSettings, posts a NotificationReceivedEvents on EventBus, and
 * passes a MainActivity intent to showNotification.
 */
package com.renronix.services.fcm

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.facebook.appevents.AppEventsLogger
import com.facebook.notifications.NotificationsManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renronix.R
import com.renronix.events.NotificationReceivedEvents
import com.renronix.screens.MainActivity
import com.renronix.utils.FcmUtils
import com.renronix.utils.StringUtils
import com.renronix.utils.UserSettings
import java.util.Random
import org.greenrobot.eventbus.EventBus
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

class MyFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * This is the hash of the raw payload string. It serves as the card's notification id and
     * request code, so a repeated payload replaces its earlier notification. It is 0 when no
     * payload was parsed.
     */
    private var payloadHash: Int = 0
    /**
     * The card callback reads this field after onMessageReceived has set it. Once set, it is never
     * null, because an empty object replaces a missing "alert".
     */
    private var alert: JSONObject? = null

    /**
     * A failure in either store is logged and not rethrown.
     */
    override fun onNewToken(fcmToken: String) {
        try {
            Timber.d("Received FCM token")
            AppEventsLogger.setPushNotificationsRegistrationId(fcmToken)
            FcmUtils.storeFcmToken(fcmToken)
        } catch (e: Exception) {
            Timber.e(e, "Failed to complete token refresh")
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Every data value is a string, and the Bundle form is what the NotificationsManager calls
        // take.
        val data = Bundle()
        for (entry in remoteMessage.data.entries) {
            data.putString(entry.key, entry.value)
        }
        Timber.d("FCM Received data=$data")

        // Check if the message carries a Facebook in-app notification card.
        if (NotificationsManager.canPresentCard(data)) {
            // Extract and save the pertinent info for the notification
            try {
                val allPayload = data.getString(CARD_PAYLOAD_KEY)
                val payload = JSONObject(allPayload!!)
                alert = payload.optJSONObject("alert")
                if (alert == null) {
                    alert = JSONObject()
                }
                // Identical payload text gives an identical hash, so a re-delivered card
                // overwrites the one already shown.
                payloadHash = allPayload.hashCode()
            } catch (e: JSONException) {
                Timber.e(e, "Error while parsing notification bundle JSON")
                return
            }

            // prepareCard runs on a thread that has its own Looper. The loop keeps that thread
            // alive until one of the callbacks quits it.
            val cardThread = Thread(Runnable {
                Looper.prepare()
                NotificationsManager.prepareCard(this@MyFirebaseMessagingService, data, object : NotificationsManager.PrepareCallback {
                    override fun onPrepared(presentationIntent: Intent) {
                        // No extender for now
                        var extender: NotificationsManager.NotificationExtender? = null

                        val contentIntent = Intent(applicationContext, MainActivity::class.java)
                        contentIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        contentIntent.putExtra(EXTRA_PAYLOAD_INTENT, presentationIntent)

                        val nm = this@MyFirebaseMessagingService.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        var notification =
                            Notification.Builder(this@MyFirebaseMessagingService)
                                .setSmallIcon(R.drawable.ic_stat_notify)
                                .setContentTitle(alert!!.optString("title"))
                                .setContentText(alert!!.optString("body"))
                                .setAutoCancel(true)
                                .setContentIntent(PendingIntent.getActivity(applicationContext, payloadHash, contentIntent, PendingIntent.FLAG_ONE_SHOT))

                        if (extender != null) {
                            notification = extender.extendNotification(notification)
                        }

                        // The tag and payloadHash together identify the card notification,
                        // separately from notifications posted by showNotification.
                        nm.notify(NOTIFICATION_TAG, payloadHash, notification.notification)

                        // onPrepared and onError both quit the loop. Without that, Looper.loop
                        // never returns and the join below waits forever.
                        val looper = Looper.myLooper()!!
                        looper.quit()
                    }

                    override fun onError(exception: Exception) {
                        Timber.e(exception, "Error while preparing card")
                        val looper = Looper.myLooper()!!
                        looper.quit()
                    }
                })
                Looper.loop()
            })

            cardThread.start()

            try {
                // Joining keeps onMessageReceived from returning before the card thread has
                // finished.
                cardThread.join()
            } catch (e: InterruptedException) {
                Timber.e(e, "Failed to wait for background thread")
            }
        }
        else {

        var messageBody = remoteMessage.notification?.body
        val title = if (remoteMessage.notification != null && remoteMessage.notification!!.title != null) remoteMessage.notification!!.title else null

        var type = data.getString("type")
        val notificationId = data.getString("notification_id")
        val redirectId = data.getString("redirect_item_id")
        val redirectItemType = data.getString("redirect_item_type")
        val invitationId = data.getString("invitation_id")
        val conversationId = data.getString("conversation_id")

        // For a data-only message with no routing keys, the body comes from the plain "body" data
        // key.
        if (messageBody == null && type == null && notificationId == null && redirectId == null && redirectItemType == null) {
            data?.getString("title").toString()
            messageBody = data?.getString("body")
        }

        // If there is still no body, the Facebook payload is parsed into alert and payloadHash.
        // messageBody stays null on this branch, so showNotification posts nothing, although the
        // counters and the event below still run.
        if (messageBody == null && type == null && notificationId == null && redirectId == null && redirectItemType == null) {
            try {
                val allPayload = data?.getString(FB_PAYLOAD_KEY)
                // A message without the payload key ends in the JSONException below.
                val payload = JSONObject(allPayload ?: "")
                alert = payload.optJSONObject("alert")
                if (alert == null) {
                    alert = JSONObject()
                }
                payloadHash = allPayload?.hashCode() ?: 0
                alert!!.optString("title")
                alert!!.optString("body")
            } catch (e: JSONException) {
                Timber.e(e, "Error while parsing notification bundle JSON")
            }
        }

        // Both counts are read for every message, but only an "activities" or "news" type
        // increments and saves one. For example, a stored activity count of 3 becomes 4, and 4 is
        // also sent in the event.
        var unseenActivityPNCount = UserSettings.getUnseenPNCount("pn_type_activity")
        var unseenNewsPNCount = UserSettings.getUnseenPNCount("pn_type_news")
        // Known raw types are renamed to pn_type_ values, which become the intent action. Unknown
        // types pass through unchanged.
        if (type != null) {
            if (type == "activities") {
                type = "pn_type_activity"
                unseenActivityPNCount++
                UserSettings.setUnseenPNCount(type, unseenActivityPNCount)
            }
            if (type == "news") {
                type = "pn_type_news"
                unseenNewsPNCount++
                UserSettings.setUnseenPNCount(type, unseenNewsPNCount)
            }
            if (type == "chat_invitation") {
                type = "pn_type_chat_invitation"
            }
            if (type == "shop_message") {
                type = "pn_type_shop_message"
            }
        }

        // The event is posted for every non-card message, even one that ends up with no
        // notification.
        val notificationReceivedEvents = NotificationReceivedEvents(unseenActivityPNCount, unseenNewsPNCount)

        EventBus.getDefault().post(notificationReceivedEvents)

        val intent = Intent(this, MainActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

        // The action holds the mapped type, while the "type" extra keeps the raw data value. For
        // example, the action is "pn_type_news" and the extra is "news".
        intent.action = type
        // Each extra is added only when StringUtils.isValid accepts its value.
        if (StringUtils.isValid(type)) intent.putExtra("type", data?.getString("type"))
        if (StringUtils.isValid(notificationId)) intent.putExtra("notification_id", notificationId)
        if (StringUtils.isValid(redirectId)) intent.putExtra("redirect_item_id", redirectId)
        // The extra keeps the data key's spelling, which MainActivity.handleNotification reads.
        if (StringUtils.isValid(redirectItemType)) intent.putExtra("redirect_item_type", redirectItemType)
        if (StringUtils.isValid(invitationId)) intent.putExtra("invitation_id", invitationId)
        if (StringUtils.isValid(conversationId)) intent.putExtra("conversation_id", conversationId)

        // The conversation id is stored only for chat invitations.
        if ("pn_type_chat_invitation" == type) {
            UserSettings.setUnopenedConversationId(conversationId)
        }
        // The title falls back from the notification title, to the "title" data key, to an empty
        // string. showNotification replaces an empty title with the app name.
        showNotification(title ?: data.getString("title") ?: "", messageBody, intent)
        }
    }

    /**
     * Nothing is posted for a null or empty body. A random id serves as both the notification id
     * and the request code, so each message shows separately.
     */
    private fun showNotification(title: String?, messageBody: String?, intent: Intent) {
        if (messageBody == null || messageBody.isEmpty()) return
        val notificationId: Int = Random().nextInt()
        val pendingIntent = PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_ONE_SHOT
        )

        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val titleMessage = if (title!!.isEmpty()) "Halal Navi" else title
        // Every notification goes to one channel, which O and later create once.
        val notificationBuilder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setColor(resources.getColor(R.color.primary_dark))
                .setContentTitle(titleMessage)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // The channel is created at IMPORTANCE_HIGH before notify runs on Android O and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    "renronix.com.notification",
                    NotificationManager.IMPORTANCE_HIGH)
            channel.description = "This is renronix notification id"
            notificationManager.createNotificationChannel(channel)
        }

        notificationManager.notify(notificationId, notificationBuilder.build())
    }

    /**
     * FB_PAYLOAD_KEY and CARD_PAYLOAD_KEY name the data keys holding the Facebook payloads. The
     * remaining constants name the extra, notification tag and channel that this service posts
     * under.
     */
    companion object {
        private const val FB_PAYLOAD_KEY = "fb_push_payload"
        private const val CARD_PAYLOAD_KEY = "fb_push_card"
        private const val EXTRA_PAYLOAD_INTENT = "notification_push_payload_intent"
        private const val NOTIFICATION_TAG = "fb_notification_tag"
        private const val NOTIFICATION_CHANNEL_ID = "renronix_notification"
    }
}
