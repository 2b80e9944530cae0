/*
 * One short test per job of the app (shared/JOBS.md), each from MainActivity against the stub.
 */
package de.welnoro.preissuche

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.google.zxing.BarcodeFormat
import com.google.zxing.oned.EAN13Writer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

class JobsTest : AppTest() {
    @Test fun startOpensLoginWithoutTokenAndMainScreenWithOne() {
        // No login has been made yet, so the first screen must offer "Anmelden".
        launch()
        waitFor("Anmelden")
        // @After closes only the scenario stored last, and launchMain replaces it. So the first
        // activity is closed here, before the second one starts with a stored token.
        scenario!!.close()
        launchMain()
        waitFor("Suchbegriff oder EAN (≥8 Ziffern)")
    }

    /**
     * The assertions read the settings through the test's own Api object, so they pass only if the
     * login done in the activity is visible to it.
     */
    @Test fun loginStoresTokenAndNameAndOpensMainScreen() {
        launch()
        compose.onNodeWithText("Benutzername").performTextInput("anna")
        compose.onNodeWithText("Passwort").performTextInput("geheim")
        compose.onNodeWithText("Anmelden").performClick()
        waitFor("Suchbegriff oder EAN (≥8 Ziffern)")
        assertEquals("anna", api.userName)
        assertNotNull(api.token)
    }

    @Test fun loginShowsServerDetailAndNeedsEveryField() {
        launch()
        compose.onNodeWithText("Benutzername").performTextInput("anna")
        // With the password still empty, the login button must be disabled.
        compose.onNodeWithText("Anmelden").assertIsNotEnabled()
        compose.onNodeWithText("Passwort").performTextInput("falsch")
        compose.onNodeWithText("Anmelden").performClick()
        // The stub's 401 detail text is shown as the error, and no token is stored.
        waitFor("Benutzername oder Passwort falsch")
        assertNull(api.token)
    }

    @Test fun logoutFromMenuKeepsName() {
        launchMain()
        // The "⋮" button opens the overflow menu that holds "Abmelden".
        compose.onNodeWithText("⋮").performClick()
        compose.onNodeWithText("Abmelden").performClick()
        waitFor("Anmelden")
        // Both matchers apply to one node: the field labelled "Benutzername" must still hold
        // "anna" after logout.
        compose.onNode(hasText("Benutzername") and hasText("anna")).assertExists()
        assertNull(api.token)
    }

    @Test fun rejectedTokenLogsOut() {
        login()
        // A valid login is overwritten with a token the stub never issued, so the first authorised
        // call gets a 401. The app must then clear the token and show the login.
        api.token = "abgelaufen"
        launch()
        waitFor("Anmelden")
        assertNull(api.token)
    }

    @Test fun searchShowsEverySection() {
        // The manual mode searches from the stored home position, so no location permission or fix
        // is needed.
        api.mode = "manual"
        launchMain()
        search("Jacobs Krönung")
        // The online section loads last; waiting for one of its shops makes sure every section
        // below has arrived. Each text in the list must then be reachable by scrolling.
        see("Kaffeeversand24")
        listOf("📍 Zu Hause", "Angebote in der Nähe", "REWE", "Jacobs Krönung Kaffee 500 g",
            "gemahlen, versch. Sorten", "gültig bis", "nur mit Kundenkarte/App",
            "📍 Obere Königsstraße 39, Kassel • 265 m", "4,99 €", "7,49 €", "1 kg = 9,98 €",
            "Normalpreise", "ALDI SÜD", "Bei Geizhals", "Günstigste Online-Angebote", "5,49 €",
            "Idealo", "Angebote anderer Märkte (nicht im Umkreis)", "Weender Straße 75, Göttingen",
            "Lidl, Kaufland und Netto liefern keine Prospektdaten.",
            "Nicht erreichbar: kaufland: Zeitüberschreitung").forEach(::see)
    }

    @Test fun searchWithoutMatchesShortTextOnlineErrorOrServer() {
        launchMain()
        search("Zahnbürste")
        see("Keine Treffer bei Geizhals.")
        see("Keine passenden Prospektangebote im Umkreis.")
        see("Keine Normalpreise gefunden")
        // A one-letter query must leave the search button disabled.
        search("Z")
        compose.onNodeWithText("Suchen").assertIsNotEnabled()
        // Only "Zahnbürste" reached the server's history, so the one-letter text was never sent.
        assertEquals(listOf("Zahnbürste"), runBlocking { api.history() })
        // The stub reads data on every request, so this makes its online call return an error text
        // from now on.
        server.data.getJSONObject("unreachable").put("geizhals", "Geizhals antwortet nicht")
        search("Milka")
        see("Geizhals antwortet nicht")
        // onNodeWithText fails when more than one node has exactly this text, so the message must
        // be shown once.
        compose.onNodeWithText("Geizhals antwortet nicht").assertExists()
        // With the server gone, the next search fails at the socket, and the connection error text
        // must reach the screen.
        server.stop()
        search("Zahnbürste")
        see("Connection refused")
    }

    @Test fun searchRowClearsItsField() {
        launchMain()
        compose.onNode(hasSetTextAction()).performTextInput("Milka")
        // The clear icon is found by its content description.
        compose.onNodeWithContentDescription("Loeschen").performClick()
        compose.onNodeWithText("Suchbegriff oder EAN (≥8 Ziffern)").assertExists()
        compose.onNodeWithText("Milka").assertDoesNotExist()
    }

    @Test fun autoModeSendsDevicePosition() {
        // With fine location granted and GPS enabled, the location lookup picks GPS and waits for
        // a fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        launchMain()
        search("Jacobs Krönung")
        // While no fix has come, the waiting text must be visible.
        see("Standort wird bestimmt …")
        // simulateLocation delivers this fix to the listener registered for GPS, ending the wait.
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 51.54; longitude = 9.93; time = System.currentTimeMillis()
        })
        see("📍 Unterwegs")
        // The distance is computed by the stub from the simulated position, so it differs from the
        // home search's 265 m.
        see("📍 Weender Straße 75, Göttingen • 349 m")
    }

    @Test fun modeToggleIsStoredAndSearchesFromHome() {
        launchMain()
        // The mode starts as Auto here; one click must switch the button to "Zu Hause".
        compose.onNodeWithText("Auto").performClick()
        compose.onNodeWithText("Zu Hause").assertExists()
        // A fresh Api object reads the stored mode, proving the toggle was persisted.
        assertEquals("manual", Api(app).mode)
        search("Milka")
        see("📍 Zu Hause")
    }

    /**
     * FrameCamera keeps the camera whose preview callback the scanner set, so frames can be pushed
     * to it by hand.
     */
    @Config(shadows = [FrameCamera::class])
    @Test fun barcodeFrameSearchesItsProduct() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launchMain()
        compose.onNodeWithContentDescription("EAN scannen").performClick()
        waitFor("Schließen")
        val camera = FrameCamera.last!!
        // A blank frame decodes to nothing, so the scanner must stay open.
        camera.invokePreviewCallback(frame(null))
        compose.onNodeWithText("Schließen").assertExists()
        // This frame carries the EAN, so decoding succeeds and the scan result leads to a search
        // for the product it is filed under.
        camera.invokePreviewCallback(frame("4000508077111"))
        see("Kaffeeversand24")
        // Once the scanner has left the screen, its onDispose must have released the camera.
        assertTrue(camera.isReleased)
        see("Jacobs Krönung Kaffee 500 g")
    }

    @Config(shadows = [FrameCamera::class])
    @Test fun scannerClosesAndBackReturns() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        launchMain()
        compose.onNodeWithContentDescription("EAN scannen").performClick()
        // The close button must return to the main screen and release the camera.
        compose.onNodeWithText("Schließen").performClick()
        compose.onNodeWithText("Suchen").assertExists()
        assertTrue(FrameCamera.last!!.isReleased)
        compose.onNodeWithContentDescription("EAN scannen").performClick()
        waitFor("Schließen")
        // The second opening is left with the system back action instead of the button.
        scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Suchen").assertExists()
    }

    @Suppress("DEPRECATION")
    @Test fun refusedCameraPermissionShowsMessage() {
        launchMain()
        compose.onNodeWithContentDescription("EAN scannen").performClick()
        scenario!!.onActivity {
            val request = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        see("Ohne Kamerafreigabe kein Barcode-Scan.")
    }

    @Test fun recentSearchIsSearchedAgain() {
        login()
        // A search made before launch puts "Nivea Creme" into the stub's history, so the start
        // screen lists it under "Letzte Suchen".
        runBlocking { api.search("Nivea Creme", null, null) }
        launch()
        see("Letzte Suchen")
        compose.onNodeWithText("Nivea Creme").performClick()
        see("Keine Treffer bei Geizhals.")
        see("Nivea Creme 150 ml")
    }

    /**
     * openedUri reads the data of the next activity started from the app, so each click must start
     * exactly one view intent with the expected URI.
     */
    @Test fun itemStoreAndLinksOpenTheirAddresses() {
        api.mode = "manual"
        launchMain()
        search("Jacobs Krönung")
        see("Kaffeeversand24")
        see("REWE")
        compose.onNodeWithText("REWE").performClick()
        assertEquals("https://prospekte.example/rewe/jacobs", openedUri())
        compose.onNodeWithText("📍 Obere Königsstraße", substring = true).performClick()
        // The map intent carries the store's coordinates twice, and its label has the space
        // encoded as %20.
        assertEquals("geo:51.3151,9.4926?q=51.3151,9.4926(REWE%20Kassel)", openedUri())
        see("Idealo")
        compose.onNodeWithText("Geizhals").performClick()
        // Query texts are form-encoded: a space becomes + and "ö" becomes %C3%B6.
        assertEquals("https://geizhals.de/?fs=Jacobs+Kr%C3%B6nung", openedUri())
        compose.onNodeWithText("Idealo").performClick()
        assertEquals("https://www.idealo.de/preisvergleich/MainSearchProductCategory.html?q=Jacobs+Kr%C3%B6nung",
            openedUri())
    }

    @Test fun updateCardOpensDownload() {
        launchMain()
        waitFor("\uD83C\uDD95 Update verfügbar!")
        compose.onNodeWithText("\uD83C\uDD95 Update verfügbar!").performClick()
        // The download address is built from the configured server, not fixed in the app.
        assertEquals(server.address + "/download/preissuche.apk", openedUri())
    }

    @Test fun apiLogoutAndBarcode() {
        login()
        // The stub maps this EAN to the product text it is filed under.
        assertEquals("Jacobs Krönung", runBlocking { api.barcode("4000508077111") })
        server.stop()
        // Logout must clear the token locally even when the server can no longer be reached.
        runBlocking { api.logout() }
        assertNull(api.token)
    }

    @Test fun settingsSurviveAndOldLanAddressMoves() {
        login("ben", "kassel42")
        api.mode = "manual"
        // Set with a trailing slash; the fresh Api below must read it back without one.
        api.server = server.address + "/"
        val again = Api(app)
        assertEquals(listOf(server.address, "ben", "manual"), listOf(again.server, again.userName, again.mode))
        assertEquals(api.token, again.token)
        // commit() writes synchronously, so the Api created next sees an old LAN address in the
        // stored server setting.
        app.getSharedPreferences("preissuche", 0).edit().putString("server", "http://192.168.0.194:8097").commit()
        assertEquals("https://server.example", Api(app).server)
        // The replacement is also written back to the preferences, not only returned.
        assertEquals("https://server.example", app.getSharedPreferences("preissuche", 0).getString("server", null))
    }

    /** An NV21 camera frame, white, with the EAN-13 drawn across its middle when one is given. */
    private fun frame(ean: String?): ByteArray {
        val width = 640
        val height = 480
        // An NV21 frame is width × height luminance bytes followed by half as many chroma bytes:
        // 640 × 480 = 307200 plus 153600 = 460800. A luminance of -1 (0xFF) is white, and a chroma
        // of -128 (0x80) is neutral.
        val bytes = ByteArray(width * height * 3 / 2) { if (it < width * height) -1 else -128 }
        // The writer returns a 400 × 120 bit matrix, wider than the 95 modules plus margins the
        // code needs. Without an EAN, the frame stays blank.
        val code = ean?.let { EAN13Writer().encode(it, BarcodeFormat.EAN_13, 400, 120) } ?: return bytes
        for (y in 0 until code.height) for (x in 0 until code.width)
            // Set bits are drawn black at offset x 120 and y 180, which centres the code: (640 −
            // 400) / 2 = 120 and (480 − 120) / 2 = 180.
            if (code[x, y]) bytes[(180 + y) * width + 120 + x] = 0
        return bytes
    }
}
