/*
 * Parses one backend search response from JSON into a SearchResult, taking location fields from
 * the nested location object, unpacking chains and errors inline and passing the three item lists
 * to Item.list.
 */
package de.welnoro.preissuche

import org.json.JSONObject

/** Ergebnis eines Backend-Suchlaufs. */
data class SearchResult(
    val query: String,
    val mode: String,
    val label: String,           // Bezeichnung des Standorts
    val radiusKm: Double,
    val chains: List<Chain>,
    val offers: List<Item>,
    val offersElsewhere: List<Item>,
    val regular: List<Item>,
    val idealo: String,
    val geizhals: String,
    val notCovered: String,
    val errors: List<String>,    // je Eintrag: "Schlüssel: Meldung"
) {
    companion object {
        /**
         * Required keys are read with get calls, which throw JSONException when a key is missing
         * or has the wrong type; optString falls back to an empty string and optJSONArray to null.
         */
        fun parse(o: JSONObject): SearchResult {
            val loc = o.getJSONObject("location")
            val ch = o.getJSONArray("chains")
            // Each entry of the errors object becomes "key: message", so {"x":"timeout"} gives "x:
            // timeout"; the order follows the object's key iteration.
            val er = o.getJSONObject("errors")
            return SearchResult(
                query = o.getString("query"),
                mode = loc.getString("mode"),
                label = loc.optString("label"),
                radiusKm = loc.getDouble("radius_km"),
                chains = (0 until ch.length()).map {
                    val c = ch.getJSONObject(it)
                    // name and dist_km must be present, while nearest and address become empty
                    // strings when absent.
                    Chain(c.getString("name"), c.optString("nearest"),
                        c.optString("address"), c.getDouble("dist_km"))
                },
                offers = Item.list(o.optJSONArray("offers")),
                offersElsewhere = Item.list(o.optJSONArray("offers_elsewhere")),
                regular = Item.list(o.optJSONArray("regular")),
                idealo = o.getJSONObject("links").getString("idealo"),
                geizhals = o.getJSONObject("links").getString("geizhals"),
                notCovered = o.optString("not_covered"),
                errors = er.keys().asSequence().map { k ->
                    "$k: ${er.getString(k)}"
                }.toList(),
            )
        }
    }
}
