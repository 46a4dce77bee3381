@file:JvmName("WorkerUtilsKt")

package com.renronix.utils

/**
 * The name of the channel for notifications
 */
@JvmField
val VERBOSE_NOTIFICATION_CHANNEL_NAME: CharSequence =
    "Background Posting Notifications";

/**
 * The description for the channel for notifications
 */
const val VERBOSE_NOTIFICATION_CHANNEL_DESCRIPTION =
    "Shows notifications whenever background posting starts";

/**
 * Notification Channel constants
 */
// Name of Notification Channel for verbose notifications of background work
const val CHANNEL_ID = "background_posting"

/**
 * Notification unique ID
 */
const val NOTIFICATION_ID = 666
