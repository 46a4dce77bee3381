/*
 * Lets list items report their row kind, either header or details.
 */
package com.renronix.screens.shopdetails

interface InfoItem {

    fun getInfoItemType(): Int

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_DETAILS = 2
    }
}
