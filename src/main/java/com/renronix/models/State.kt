/*
 * Holds a state name and its place count, both read-only.
 */
package com.renronix.models

class State(val name: String,
            val placeCount: Int)
