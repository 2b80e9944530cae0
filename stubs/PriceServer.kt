/*
 * Stand-in for the Preissuche price server, which cannot be had here: JSON over HTTP on
 * 127.0.0.1, answering the calls of Api.kt from the data in stubs/data.json (users, stores,
 * flyer offers, regular and online prices, EANs, unreachable sources). For tests and the start
 * command only; it is not part of the app.
 */
package de.welnoro.preissuche.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class PriceServer(port: Int = 0, dir: File = File("stubs")) {
    /** Read on every request, so a test may change it. */
    val data = JSONObject(File(dir, "data.json").readText())
    private val image = File(dir, "produkt.png").readBytes()
    private val tokens = ConcurrentHashMap<String, String>()
    private val histories = ConcurrentHashMap<String, MutableList<String>>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val address get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/") { ex -> try { api(ex) } finally { ex.close() } }
        http.createContext("/img/produkt.png") { ex ->
            try { send(ex, 200, image, "image/png") } finally { ex.close() }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun api(ex: HttpExchange) {
        val path = ex.requestURI.path
        val params = ex.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        if (path == "/api/login" && ex.requestMethod == "POST") return login(ex)
        if (path == "/api/app-version") return json(ex, 200, JSONObject().put("version_code", data.getInt("version_code")))
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val user = token?.let { tokens[it] } ?: return json(ex, 401, detail("Nicht angemeldet"))
        val history = histories.getOrPut(user) { mutableListOf() }
        when {
            path == "/api/logout" -> { tokens.remove(token); json(ex, 200, JSONObject()) }
            path == "/api/history" -> json(ex, 200, JSONArray(synchronized(history) { history.toList() }))
            path == "/api/search" -> {
                val q = product(params["q"].orEmpty().trim())
                synchronized(history) { history.remove(q); history.add(0, q) }
                json(ex, 200, search(q, params))
            }
            path == "/api/online" -> {
                val error = data.getJSONObject("unreachable").opt("geizhals")
                val items = if (error != null) emptyList() else matching("online", product(params["q"].orEmpty().trim()))
                    .sortedBy { it.getDouble("price") }.map { it.put("source", "geizhals") }
                json(ex, 200, JSONObject().put("items", JSONArray(items)).put("error", error ?: JSONObject.NULL))
            }
            path.startsWith("/api/barcode/") -> data.getJSONObject("eans").optString(path.substringAfterLast('/'))
                .takeIf { it.isNotEmpty() }?.let { json(ex, 200, JSONObject().put("query", it)) }
                ?: json(ex, 404, detail("Unbekannte EAN"))
            else -> json(ex, 404, detail("Unbekannter Pfad"))
        }
    }

    private fun login(ex: HttpExchange) {
        val body = JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        val name = body.optString("name")
        if (name.isEmpty() || data.getJSONObject("users").optString(name, null) != body.optString("password"))
            return json(ex, 401, detail("Benutzername oder Passwort falsch"))
        val token = UUID.randomUUID().toString()
        tokens[token] = name
        json(ex, 200, JSONObject().put("token", token).put("name", name))
    }

    /** An EAN (8 or more digits) stands for the product text it is filed under. */
    private fun product(q: String) =
        if (q.length >= 8 && q.all { it.isDigit() }) data.getJSONObject("eans").optString(q, q) else q

    private fun search(q: String, params: Map<String, String>): JSONObject {
        val lat = params["lat"]?.toDoubleOrNull()
        val lon = params["lon"]?.toDoubleOrNull()
        val away = params["mode"] == "auto" && lat != null && lon != null
        val home = data.getJSONObject("home")
        val here = if (away) lat to lon else home.getDouble("lat") to home.getDouble("lon")
        val radius = data.getDouble("radius_km")
        // Each chain's store nearest to the location, with its distance.
        val nearest = objects(data.getJSONArray("stores"))
            .map { it to km(here, it.getDouble("lat") to it.getDouble("lon")) }
            .groupBy { it.first.getString("chain") }.mapValues { (_, s) -> s.minBy { it.second } }
        val chains = nearest.map { (chain, s) ->
            JSONObject().put("name", chain).put("nearest", s.first.getString("name"))
                .put("address", s.first.getString("address")).put("dist_km", s.second)
        }
        val (near, elsewhere) = matching("offers", q).map { o ->
            val (store, dist) = nearest.getValue(o.getString("chain"))
            o.put("source", "marktguru").put("retailer", o.getString("chain")).put("store", JSONObject()
                .put("name", store.getString("name")).put("address", store.getString("address"))
                .put("dist_km", dist).put("lat", store.getDouble("lat")).put("lon", store.getDouble("lon")))
        }.partition { it.getJSONObject("store").getDouble("dist_km") <= radius }
        val label = if (away) "Aktueller Standort" else home.getString("label")
        return JSONObject().put("query", q)
            .put("location", JSONObject().put("mode", if (away) "gps" else "home")
                .put("label", label).put("radius_km", radius))
            .put("chains", JSONArray(chains)).put("offers", JSONArray(near))
            .put("offers_elsewhere", JSONArray(elsewhere))
            .put("regular", JSONArray(matching("regular", q).map { it.put("source", "regular") }))
            .put("links", JSONObject().put("idealo", "https://www.idealo.de/preisvergleich/" +
                    "MainSearchProductCategory.html?q=${enc(q)}").put("geizhals", "https://geizhals.de/?fs=${enc(q)}"))
            .put("not_covered", data.getString("not_covered"))
            .put("errors", data.getJSONObject("unreachable"))
    }

    /** Copies of the entries of a data list whose brand and title hold every word of q. */
    private fun matching(list: String, q: String): List<JSONObject> {
        val words = q.lowercase().split(" ").filter { it.isNotBlank() }
        return objects(data.getJSONArray(list)).filter { o ->
            val text = (o.optString("brand") + " " + o.getString("title")).lowercase()
            words.isNotEmpty() && words.all { it in text }
        }.map { o ->
            JSONObject(o.toString()).apply {
                optString("image").takeIf { it.startsWith("/") }?.let { put("image", address + it) }
            }
        }
    }

    private fun objects(a: JSONArray) = (0 until a.length()).map { a.getJSONObject(it) }

    /** Great-circle distance in kilometres. */
    private fun km(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        fun rad(d: Double) = Math.toRadians(d)
        val h = sin(rad(b.first - a.first) / 2).pow(2) +
            cos(rad(a.first)) * cos(rad(b.first)) * sin(rad(b.second - a.second) / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun detail(msg: String) = JSONObject().put("detail", msg)

    private fun json(ex: HttpExchange, code: Int, body: Any) =
        send(ex, code, body.toString().toByteArray(), "application/json; charset=utf-8")

    private fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
