/*
 * Named string values for conversation status: accepted, pending and blocked.
 */
package com.renronix.models

object ConversationStatus {
    const val ACCEPTED = "accepted"
    const val PENDING = "pending"
    const val BLOCKED = "blocked"
}
