/*
 * The three highlight kinds that Highlights maps to icons and colors.
 */
package com.renronix.models

enum class HighlightsType {
    ALERT, WARNING, UNOFFICIAL
}
