/*
 * Holds one store location with its distance and coordinates.
 */
package de.welnoro.preissuche

data class Store(
    val name: String,      // z.B. "Aldi Nord"
    val address: String,
    val distKm: Double,
    val lat: Double,
    val lon: Double,
)
