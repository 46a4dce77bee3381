/*
 * Holds a price range read through Utils.optString, where minimum and maximum stay private so only
 * average and currency are readable.
 */
package com.renronix.models

import com.renronix.utils.Utils
import org.json.JSONObject

class Budget(json : JSONObject) {

    private val minimum : String = Utils.optString(json, "minimum")
    private val maximum : String = Utils.optString(json, "maximum")
    val average : String = Utils.optString(json, "average")
    val currency : String = Utils.optString(json, "currency")

}
