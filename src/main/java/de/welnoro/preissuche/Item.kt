/*
 * Turns org.json objects into immutable Item values and JSON arrays into lists of them, with list
 * handing each array element to parse.
 */
package de.welnoro.preissuche

import org.json.JSONArray
import org.json.JSONObject

data class Item(
    val source: String,
    val retailer: String,
    val title: String,
    val brand: String?,
    val description: String?,
    val price: Double?,
    val oldPrice: Double?,
    val unitPrice: String?,
    val validFrom: String?,
    val validTo: String?,
    val loyalty: Boolean,
    val image: String?,
    val url: String?,
    val store: Store?,
) {
    companion object {
        /**
         * The source, retailer and title fields become an empty string when their key is missing,
         * and loyalty becomes false.
         */
        fun parse(o: JSONObject) = Item(
            source = o.optString("source"),
            retailer = o.optString("retailer"),
            title = o.optString("title"),
            brand = o.optStringOrNull("brand"),
            description = o.optStringOrNull("description"),
            price = o.optDoubleOrNull("price"),
            oldPrice = o.optDoubleOrNull("old_price"),
            unitPrice = o.optStringOrNull("unit_price"),
            validFrom = o.optStringOrNull("valid_from"),
            validTo = o.optStringOrNull("valid_to"),
            loyalty = o.optBoolean("loyalty"),
            image = o.optStringOrNull("image"),
            url = o.optStringOrNull("url"),
            store = o.optJSONObject("store")?.let {
                // A Store is built only when a store object is present; a missing dist_km, lat or
                // lon becomes NaN, not null.
                Store(it.optString("name"), it.optString("address"),
                      it.optDouble("dist_km"), it.optDouble("lat"), it.optDouble("lon"))
            },
        )

        fun list(a: JSONArray?): List<Item> {
            if (a == null) return emptyList()
            // getJSONObject throws if any element is not an object, so one bad entry fails the
            // whole list.
            return (0 until a.length()).map { parse(a.getJSONObject(it)) }
        }
    }
}
