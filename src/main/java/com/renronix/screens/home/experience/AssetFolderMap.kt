/*
 * Maps two animation JSON file names to their image asset folders.
 */
package com.renronix.screens.home.experience

import java.util.HashMap

class AssetFolderMap : HashMap<String, String>() {
    init {
        put("WeAccept.json", "Images/WeAccept")
        put("simple_tick.json", "Images/simple_tick")
    }

}
