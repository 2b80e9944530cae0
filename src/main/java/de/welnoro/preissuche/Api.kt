/*
 * Wraps a JSON-over-HTTP server and keeps its settings (base address, bearer token, user name,
 * search mode) in one private preferences store, re-read on every property access. Every request
 * goes through call, which runs on the IO dispatcher, attaches the stored token unless auth is
 * false, and turns non-2xx replies into ApiException. login stores the token that later calls
 * send, and logout clears it locally even when the server request fails.
 */
package de.welnoro.preissuche

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Schlanker HTTP-Client für den Preissuche-Server (/api/...).
 */
class Api(context: Context) {

    /**
     * Sole backing store for all properties; nothing is cached in fields, so writes show up on the
     * next read.
     */
    private val prefs = context.getSharedPreferences("preissuche", Context.MODE_PRIVATE)

    var server: String
        get() {
            val v = prefs.getString("server", "https://server.example")!!
            // einmalige Migration von der früheren LAN-Adresse auf die Domain
            if (v == OLD_LAN_SERVER) {
                prefs.edit().putString("server", "https://server.example").apply()
                return "https://server.example"
            }
            return v
        }
        set(v) = prefs.edit().putString("server", v.trim().trimEnd('/')).apply()
    var token: String?
        get() = prefs.getString("token", null)
        set(v) = prefs.edit().putString("token", v).apply()
    var userName: String?
        get() = prefs.getString("user", null)
        set(v) = prefs.edit().putString("user", v).apply()
    /** Suchstrategie, Standard: auto */
    var mode: String
        get() = prefs.getString("mode", "auto")!!
        set(v) = prefs.edit().putString("mode", v).apply()

    /** GET/POST gegen den Server.
     *  @param auth mit `false` wird KEIN gespeichertes Token mitgesendet. */
    private suspend fun call(
        method: String, path: String, body: JSONObject? = null, auth: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        // path is appended verbatim, so it must start with "/" and carry an already encoded query.
        val conn = URL(server + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = method
            conn.connectTimeout = 10_000
            conn.readTimeout = 60_000
            conn.setRequestProperty("Accept", "application/json")
            // With auth false or no stored token, no Authorization header is sent.
            if (auth) token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The body must be written before responseCode is read, because reading the code
                // sends the request.
                conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            // errorStream can be null, in which case text ends up empty.
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: ""
            if (code !in 200..299) {
                // Uses a non-blank "detail" field from a JSON error body; otherwise, e.g. a 502
                // with an HTML body yields "Fehler 502 vom Server".
                val msg = runCatching { JSONObject(text).optString("detail") }.getOrNull()
                    ?.takeIf { it.isNotBlank() } ?: "Fehler $code vom Server"
                throw ApiException(code, msg)
            }
            text
        } finally {
            // Runs on success and when an exception is thrown.
            conn.disconnect()
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // --- Auth ---
    suspend fun login(name: String, password: String) {
        // Sent without a token; if "name" is missing, the token is already stored but userName is
        // not.
        val resp = call("POST", "/api/login",
            JSONObject().put("name", name).put("password", password), auth = false)
        val obj = JSONObject(resp)
        token = obj.getString("token")
        userName = obj.getString("name")
    }

    suspend fun logout() {
        // Any failure is swallowed so the token is always cleared; userName stays stored.
        runCatching { call("POST", "/api/logout") }
        token = null
    }

    // --- Suche ---
    suspend fun search(q: String, lat: Double?, lon: Double?): SearchResult {
        var path = "/api/search?q=${enc(q)}&mode=$mode"
        // Coordinates are added only when both are present.
        if (lat != null && lon != null) path += "&lat=$lat&lon=$lon"
        return SearchResult.parse(JSONObject(call("GET", path)))
    }

    suspend fun online(q: String): Pair<List<Item>, String?> {
        val obj = JSONObject(call("GET", "/api/online?q=${enc(q)}"))
        // Returns the items together with the reply's optional "error" text.
        return Item.list(obj.optJSONArray("items")) to obj.optStringOrNull("error")
    }

    suspend fun barcode(ean: String): String =
        JSONObject(call("GET", "/api/barcode/$ean")).getString("query")

    suspend fun history(): List<String> {
        val arr = JSONArray(call("GET", "/api/history"))
        // The reply is a bare JSON array of strings, mapped in order.
        return (0 until arr.length()).map { arr.getString(it) }
    }

    /** Neueste verfügbare APK-Versionsnummer (versionCode), 0 bei Fehler */
    suspend fun latestVersion(): Int =
        runCatching {
            // Any failure, whether network, HTTP status or a missing field, yields 0.
            JSONObject(call("GET", "/api/app-version", auth = false)).getInt("version_code")
        }.getOrDefault(0)

    /**
     * Recomputed on each read, so it follows a changed server setting.
     */
    val downloadUrl: String get() = server + "/download/preissuche.apk"

    private companion object {
        /** Direkte LAN-Adresse — die alte Standard-Server-URL, nur für Migration gespeicherter Werte */
        @Deprecated("Nur für Migration gespeicherter Werte")
        const val OLD_LAN_SERVER = "http://192.168.0.194:8097"
    }
}

/** Liefert null, wenn der Schlüssel fehlt oder den Wert JSON-null hat. */
fun JSONObject.optStringOrNull(k: String): String? = if (isNull(k) || !has(k)) null else optString(k)
/**
 * Same null rule as above; a present non-numeric value yields NaN.
 */
fun JSONObject.optDoubleOrNull(k: String): Double? = if (isNull(k) || !has(k)) null else optDouble(k)
