/*
 * Builds banner ad URLs from a placement name and a package tier, with both the image URL and the
 * redirect URL under BANNER_API_URL and tagged with the device id.
 */
package com.renronix.models

import com.renronix.Constants
import com.renronix.utils.DeviceUtils

class Ads(position : String, pack : Package) {

    enum class Package {BASIC, POPULAR, PREMIUM}

    val photoUrl : String
    val redirectUrl : String
    val prefix : String

    init {
        val packName = when (pack) {
            Ads.Package.BASIC -> "basic"
            Ads.Package.POPULAR -> "popular"
            Ads.Package.PREMIUM -> "premium"
        }

        val uuid = DeviceUtils.getUuid()
        // For example, position "home" with POPULAR gives the prefix "android-home-popular".
        prefix = "android-"+ position +"-"+ packName

        photoUrl = Constants.BANNER_API_URL +"/"+ prefix +"/banner.jpg?uid="+ uuid
        redirectUrl = Constants.BANNER_API_URL +"/"+ prefix +"/redirect?uid="+ uuid
    }
}
