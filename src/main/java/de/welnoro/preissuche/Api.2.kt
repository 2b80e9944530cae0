package de.welnoro.preissuche

import org.json.JSONObject

/** Liefert null, wenn der Schlüssel fehlt oder den Wert JSON-null hat. */
fun JSONObject.optStringOrNull(k: String): String? = if (isNull(k) || !has(k)) null else optString(k)
/**
 * Same null rule as above; a present non-numeric value yields NaN.
 */
fun JSONObject.optDoubleOrNull(k: String): Double? = if (isNull(k) || !has(k)) null else optDouble(k)
