/*
 * Builds an invitation from a JSON object: text fields default to empty strings, a nested shop
 * object becomes a Shop or null, and expired_at is parsed as a UTC timestamp. The companion turns
 * an instance into a JSON string and back with Gson, by reflection over its fields.
 */
package com.renronix.models

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.json.JSONObject
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class Invitation @Throws(ParseException::class) constructor(json: JSONObject) {

    val id = json.optInt("id")
    var message: String = json.optString("message", "")
    var messageJa: String = json.optString("message_ja", "")
    var status: String = json.optString("status", "")
    var response: String = json.optString("response", "")
    var shop: Shop?
    var validUntil: Date
    var photo = json.optString("photo", "")

    init {
        val shopJson = json.optJSONObject("shop")
        this.shop = if (shopJson != null) Shop(shopJson) else null
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        // The Z is quoted as a literal, so no zone is read from the text; this setting makes the
        // time count as UTC.
        parser.timeZone = TimeZone.getTimeZone("UTC")
        // A missing expired_at or any other layout, such as fractional seconds, makes parse throw
        // the declared ParseException.
        this.validUntil = parser.parse(json.optString("expired_at"))
    }

    companion object {
        fun toString(invitation: Invitation): String {
            val gson = Gson()
            return gson.toJson(invitation)
        }

        fun toObject(data: String): Invitation {
            val gson = Gson()
            return gson.fromJson(data, object : TypeToken<Invitation>() {}.type)
        }
    }

}
