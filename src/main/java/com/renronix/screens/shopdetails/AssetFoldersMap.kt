package com.renronix.screens.shopdetails

// Maps a Lottie animation file to its image assets folder.
class AssetFoldersMap : HashMap<String, String>() {
    init {
        // Keys are exact, case-sensitive file names; a lookup with any other spelling finds no
        // folder.
        put("WeAccept.json", "Images/WeAccept")
    }
}
