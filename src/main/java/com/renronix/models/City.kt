/*
 * A plain pairing of a city's display name with its numeric id.
 */
package com.renronix.models

class City(val name: String, val id: Int)
