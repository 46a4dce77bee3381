/*
 * Reads an app update notice from JSON without throwing on missing keys: absent strings come back
 * empty and compulsory comes back false.
 */
package com.renronix.models

import org.json.JSONObject

class AppVersion (json: JSONObject) {

    var latestVersion: String
    var compulsory: Boolean
    var content: String
    var title: String

    init {
        latestVersion = json.optString("latest_version")
        compulsory = json.optBoolean("compulsory")
        content = json.optString("content")
        title = json.optString("title")
    }
}
