/*
 * The rules the jobs rest on: parsing the server's replies, the texts built from them, the error
 * text of a failed call and the device position.
 */
package de.welnoro.preissuche

import android.Manifest
import android.location.Location
import android.location.LocationManager
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class RulesTest : AppTest() {
    /**
     * The JSON omits label, nearest, not_covered, regular, source, retailer and loyalty, has nulls
     * for brand and price, and holds a non-number old_price. The assertions show what parsing
     * makes of each case.
     */
    @Test fun parsingFillsMissingAndNullFields() {
        val r = SearchResult.parse(JSONObject("""{"query": "Tee", "location": {"mode": "gps",
            "radius_km": 5}, "chains": [{"name": "REWE", "dist_km": 1.5}], "errors": {"dm": "aus"},
            "links": {"idealo": "i", "geizhals": "g"}, "offers": [{"title": "Tee", "brand": null,
            "price": null, "old_price": "x", "store": {"name": "REWE"}}]}"""))
        // Missing strings become empty, each error entry becomes "key: value", and a missing list
        // becomes empty.
        assertEquals(listOf("", "", ""), listOf(r.label, r.chains[0].nearest, r.notCovered))
        assertEquals(listOf("dm: aus"), r.errors)
        assertEquals(emptyList<Item>(), r.regular)
        val i = r.offers[0]
        assertEquals(listOf("", "", false), listOf(i.source, i.retailer, i.loyalty))
        assertNull(i.brand)
        assertNull(i.price)
        // A non-numeric old_price, and a store without dist_km, both become NaN, not null.
        assertTrue(i.oldPrice!!.isNaN())
        assertTrue(i.store!!.distKm.isNaN())
    }

    @Test fun validityTexts() {
        val soon = Instant.now().plus(2, ChronoUnit.DAYS).toString()
        val later = Instant.now().plus(9, ChronoUnit.DAYS).toString()
        val past = Instant.now().minus(2, ChronoUnit.DAYS).toString()
        // A future start with an end gives "ab … bis …", and a start alone gives just "ab …". A
        // past start with an end gives "gültig bis …". An unparseable start, or a past start
        // without an end, gives null.
        assertTrue(validity(soon, later)!!.matches(Regex("ab .+ bis .+")))
        assertTrue(validity(soon, null)!!.matches(Regex("ab [^b]+")))
        assertTrue(validity(past, later)!!.startsWith("gültig bis "))
        assertNull(validity("gestern", null))
        assertNull(validity(past, null))
    }

    @Test fun numberTexts() {
        // Prices use a decimal comma and two places.
        assertEquals("3,50 €", 3.5.euro())
        // 0.2658 km shows as 265 m, so metres are cut off, not rounded (265.8 would round to 266).
        // 12.34 km keeps one decimal.
        assertEquals("265 m", 0.2658.kmText())
        assertEquals("12,3 km", 12.34.kmText())
    }

    @Test fun errorTextFromDetailOrStatus() {
        login()
        // The stub answers an unknown EAN with 404 and a JSON detail. The exception takes its
        // message from that detail and its code from the status.
        val unknown = runCatching { runBlocking { api.barcode("12345678") } }.exceptionOrNull()
        assertEquals("Unbekannte EAN", unknown!!.message)
        assertEquals(404, (unknown as ApiException).code)
        // No stub context matches this prefix, so the built-in server replies 404 without a JSON
        // detail. The message then falls back to the status code.
        api.server = server.address + "/kein-server"
        val html = runCatching { runBlocking { api.history() } }.exceptionOrNull()
        assertEquals("Fehler 404 vom Server", html!!.message)
    }

    @Test fun locationOnlyWithPermission() {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 51.3; longitude = 9.5; time = System.currentTimeMillis()
        })
        // A location is available, but without any permission the lookup must return null.
        assertNull(runBlocking { LocationHelper.current(app) })
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Coarse permission alone suffices. The network provider is then picked, and the simulated
        // fix is returned.
        val here = runBlocking { LocationHelper.current(app) }!!
        assertEquals(listOf(51.3, 9.5), listOf(here.latitude, here.longitude))
    }
}
