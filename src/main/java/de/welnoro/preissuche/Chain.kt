/*
 * Holds a name, a nearest entry, an address and a distance in kilometres.
 */
package de.welnoro.preissuche

data class Chain(val name: String, val nearest: String, val address: String, val distKm: Double)
