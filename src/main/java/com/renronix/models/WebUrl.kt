/*
 * Keeps the url field of a JSON object as a read-only string.
 */
package com.renronix.models

import org.json.JSONObject

class WebUrl(json: JSONObject) {
    val url: String

    init {
        this.url = json.optString("url")
    }
}
