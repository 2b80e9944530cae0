/*
 * Runs the price search app's Compose interface: a login form until an API token exists, then a
 * search screen that queries the server and lists the results. MainActivity chooses between
 * LoginScreen and MainScreen through a single loggedIn flag, which the login callback and every
 * logout path flip. MainScreen owns its state as remembered MutableState holders and passes them
 * into runSearch and SearchRow, so a search started from any of them writes to the same fields.
 * LazyListScope.results, section and ItemCard turn a SearchResult into rows, and validity, euro
 * and kmText format the text they show.
 */
package de.welnoro.preissuche

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal val Green = Color(0xFF1B6E3A)
/**
 * Shared by ItemCard for prices whose source is "marktguru" and for the loyalty-card note.
 */
private val Offer = Color(0xFFB3261E) // Aktionspreise und Kundenkarten-Hinweis
/**
 * Renders a short German weekday name followed by day and month with a trailing dot; the year is
 * omitted.
 */
private val dayFmt = DateTimeFormatter.ofPattern("EE dd.MM.", Locale.GERMANY)

/**
 * Uses a German locale, so 3.5 becomes "3,50 €" with a decimal comma.
 */
fun Double.euro() = String.format(Locale.GERMANY, "%.2f €", this)

/**
 * Distances below 1 km are shown as whole metres, truncated rather than rounded, so 0.8567 gives
 * "856 m". Larger values get one decimal with a comma, so 1.25 gives "1,2 km" or "1,3 km"
 * depending on rounding.
 */
fun Double.kmText() =
    if (this < 1) "${(this * 1000).toInt()} m" else String.format(Locale.GERMANY, "%.1f km", this)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One Api instance is created per activity creation and handed to both screens, so server,
        // token and mode settings they change go through the same object.
        val api = Api(this)
        setContent {
            MaterialTheme {
                // Angemeldet ist, wer ein gespeichertes Token hat.
                var loggedIn by remember { mutableStateOf(api.token != null) }
                // Clearing the flag from MainScreen drops all of MainScreen's remembered state, so
                // a later login starts with an empty search screen.
                if (loggedIn) MainScreen(api, onLogout = { loggedIn = false })
                else LoginScreen(api, onDone = { loggedIn = true })
            }
        }
    }
}

/** Gültigkeitszeitraum eines Angebots als Text in Gerätezeit, oder null. */
fun validity(from: String?, to: String?): String? {
    // A string that Instant.parse rejects (it expects ISO-8601 with a zone or offset) yields null
    // instead of throwing, so bad input acts like a missing date.
    fun parse(s: String?): ZonedDateTime? = s?.runCatching {
        Instant.parse(this).atZone(ZoneId.systemDefault())
    }?.getOrNull()
    val a = parse(from)
    val b = parse(to)
    val now = Instant.now().atZone(ZoneId.systemDefault())
    // The start date is only mentioned while it is still in the future. A start that has passed
    // falls through to the end-date branch, and an offer with neither date, or only a past start,
    // gets null and shows no line.
    return when {
        a != null && a.isAfter(now) && b != null -> "ab ${dayFmt.format(a)} bis ${dayFmt.format(b)}"
        a != null && a.isAfter(now) -> "ab ${dayFmt.format(a)}"
        b != null -> "gültig bis ${dayFmt.format(b)}"
        else -> null
    }
}

/** Öffnet eine Adresse in der passenden App (Browser, Karten …). */
fun openUrl(context: Context, url: String?) {
    // A null URL does nothing. Any failure to start an activity, such as having no app for the
    // scheme, is swallowed, so a tap can silently have no effect.
    if (url != null) try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (_: Throwable) {}
}

// Bei abgelaufener Anmeldung (401) abmelden
private fun handleAuth(e: Exception, api: Api, onLogout: () -> Unit): Boolean {
    // Only an ApiException with code 401 counts as an auth failure. It clears the stored token
    // before the callback, so the next start also lands on the login screen.
    if (e is ApiException && e.code == 401) {
        api.token = null; onLogout()
        return true
    }
    // Returning false tells the caller that the error is still its own to report.
    return false
}

/** Sucht [text] über den Server; die Ergebnisse landen in den übergebenen Zuständen. */
fun runSearch(
    focusManager: FocusManager,
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    queryState: MutableState<String>,
    errorState: MutableState<String?>,
    resultState: MutableState<SearchResult?>,
    onlineState: MutableState<List<Item>?>,
    onlineErrState: MutableState<String?>,
    api: Api,
    ctx: Context,
    statusState: MutableState<String?>,
    historyState: MutableState<List<String>>,
    onLogout: () -> Unit,
    text: String,
) {
    var query by queryState
    var busy by busyState
    var result by resultState
    var online by onlineState
    var onlineErr by onlineErrState
    var history by historyState
    var status by statusState
    var error by errorState
    val t = text.trim()
    // Queries shorter than two characters after trimming, and calls made while a search is
    // running, are ignored. This matches the Suchen button's enabled check in MainScreen.
    if (t.length < 2 || busy) return
    // The trimmed text replaces the field's content, so a history chip or a scanned barcode also
    // shows up in the search field.
    query = t
    focusManager.clearFocus()
    // Clearing result and online before the launch makes the list drop the old results and show
    // only the progress row until new data arrives.
    busy = true; error = null; result = null
    online = null; onlineErr = null
    scope.launch {
        try {
            // Standort nur im Auto-Modus
            var lat: Double? = null
            var lon: Double? = null
            // In any mode other than "auto", lat and lon stay null and the server gets no
            // position. The same happens when LocationHelper.current returns null.
            if (api.mode == "auto") {
                status = "Standort wird bestimmt …"
                LocationHelper.current(ctx)?.let { lat = it.latitude; lon = it.longitude }
            }
            status = "Angebote werden gesucht …"
            // If this call throws, the outer catch handles it and the online lookup and history
            // refresh below never run.
            result = api.search(t, lat, lon)
            // Marktangebote stehen; Geizhals-Treffer folgen
            status = null
            // busy is cleared before the online lookup so the market results become usable at
            // once. Meanwhile online stays null, which results renders as "still searching".
            busy = false
            try {
                // Errors from the online lookup are kept apart from the main error field: an empty
                // list plus onlineErr makes results show that message in place of "no hits".
                val (items, err) = api.online(t)
                online = items; onlineErr = err
            } catch (e: Throwable) {
                onlineErr = e.message
                online = emptyList()
            }
            // The history refresh is best effort. A failure, including a 401, is ignored here and
            // the old chips stay.
            runCatching { history = api.history() }
        } catch (e: Exception) {
            // Falls back to a fixed German message when the exception has no message text.
            if (!handleAuth(e, api, onLogout)) error = e.message ?: "Server nicht erreichbar"
        } finally { busy = false; status = null }
    }
}

/**
 * Shows the login form and copies the entered server into api.server before each login attempt.
 * onDone only runs after api.login succeeds, and otherwise the exception message appears under the
 * fields. The button is disabled while busy and while user name or password is blank, so one form
 * cannot start two overlapping attempts.
 */
@Composable
fun LoginScreen(api: Api, onDone: () -> Unit) {
    val scope = rememberCoroutineScope()
    var server by remember { mutableStateOf(api.server) }
    var user by remember { mutableStateOf(api.userName ?: "") }
    var pw by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(24.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        Text("Preissuche", color = Green, fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium)
        Text("Günstigste Angebote in deiner Nähe",
            style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(user, { user = it }, label = { Text("Benutzername") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(pw, { pw = it }, label = { Text("Passwort") },
            singleLine = true, visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(server, { server = it }, label = { Text("Server") },
            supportingText = { Text("Adresse des Preis-Servers") },
            singleLine = true, modifier = Modifier.fillMaxWidth())
        error?.let {
            Text(it, color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                busy = true; error = null
                api.server = server
                scope.launch {
                    // The user name is trimmed but the password is sent exactly as typed.
                    runCatching { api.login(user.trim(), pw) }
                        .onSuccess { onDone() }
                        .onFailure { error = it.message ?: "Fehler" }
                    // Reset after both success and failure, though on success onDone has normally
                    // already swapped this screen out.
                    busy = false
                }
            },
            enabled = !busy && user.isNotBlank() && pw.isNotBlank(),
            modifier = Modifier.fillMaxWidth().height(52.dp),
        ) { Text(if (busy) "Anmelden …" else "Anmelden") }
    }
}

/**
 * Holds the search screen's state and builds its list: optional update card, search row, mode
 * toggle, progress, error, recent searches and finally the results. On first entry it asks for
 * location permission, loads the history and compares the server's latest version with
 * BuildConfig.VERSION_CODE. While scanning is true, the barcode scanner replaces the whole screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(api: Api, onLogout: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val focus = LocalFocusManager.current
    // These holders are kept as MutableState objects, not only as delegated vars, because
    // runSearch and SearchRow take the holders themselves and write results into them.
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val resultState = remember { mutableStateOf<SearchResult?>(null) }
    val result by resultState
    // Treffer Geizhals: null = Suche läuft noch, leer = keine
    val onlineState = remember { mutableStateOf<List<Item>?>(null) }
    val online by onlineState
    val onlineErrState = remember { mutableStateOf<String?>(null) }
    val onlineErr by onlineErrState
    val historyState = remember { mutableStateOf<List<String>>(emptyList()) }
    var history by historyState
    var mode by remember { mutableStateOf(api.mode) }
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var scanning by remember { mutableStateOf(false) }
    var updateAvailable by remember { mutableStateOf(false) }
    var menu by remember { mutableStateOf(false) }

    // Binds the activity context so the result rows can open links with only a URL.
    fun open(url: String?) = openUrl(ctx, url)

    // This local function shadows the top-level runSearch and fills in all of this screen's state,
    // so buttons and chips only pass the query text.
    fun runSearch(text: String) {
        runSearch(focus, scope, busyState, queryState, errorState, resultState, onlineState,
            onlineErrState, api, ctx, statusState, historyState, onLogout, text)
    }

    // Standort-Freigabe früh anfragen
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()) { }
    // The Unit key makes this run once each time MainScreen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!LocationHelper.hasPermission(ctx)) permLauncher.launch(arrayOf(
            android.Manifest.permission.ACCESS_FINE_LOCATION,
            android.Manifest.permission.ACCESS_COARSE_LOCATION))
        // A 401 here logs the user out; other history errors are ignored.
        runCatching { history = api.history() }
            .onFailure { if (it is Exception) handleAuth(it, api, onLogout) }
        // The update card appears only when the server reports a version number higher than the
        // installed version code.
        updateAvailable = api.latestVersion() > BuildConfig.VERSION_CODE
    }

    // Scanning only begins after the camera permission is granted; a refusal is shown in the
    // normal error row.
    val camLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanning = true else error = "Ohne Kamerafreigabe kein Barcode-Scan."
    }

    // While the scanner is open, the system back gesture closes it and leaves the search screen's
    // state untouched.
    if (scanning) {
        BackHandler { scanning = false }
        BarcodeScanner(onResult = { ean ->
            scanning = false
            busy = true
            status = "Barcode $ean wird nachgeschlagen …"
            error = null
            scope.launch {
                // busy was set only to show the lookup status. It has to be false again before the
                // call, or runSearch would return at once because it ignores calls while busy.
                busy = false
                runSearch(ean)
            }
        }, onClose = { scanning = false })
        // Returning early means none of the Scaffold below is composed while the scanner is shown.
        return
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Preissuche") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Green,
                    titleContentColor = Color.White,
                    actionIconContentColor = Color.White,
                ),
                actions = {
                    IconButton(onClick = { menu = true }) { Text("⋮") }
                    DropdownMenu(menu, { menu = false }) {
                        // Logging out clears the stored token and then calls the activity-level
                        // callback, the same path handleAuth uses.
                        DropdownMenuItem(text = { Text("Abmelden") }, onClick = {
                            menu = false; api.token = null; onLogout()
                        })
                    }
                },
            )
        },
    ) { pad ->
        LazyColumn(
            Modifier.fillMaxSize().padding(pad).imePadding(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // CardItem receives ctx and api directly; the only rule applied here is the version
            // check from the LaunchedEffect.
            if (updateAvailable) item { CardItem(ctx, api) }
            // Suchfeld mit Kamera-Knopf, darunter der Such-Knopf
            item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // SearchRow gets the same holders as runSearch, so a search it starts fills
                    // the same result and progress rows.
                    SearchRow(focus, scope, api, ctx, onLogout, camLauncher, queryState, busyState,
                        errorState, resultState, onlineState, onlineErrState, statusState, historyState)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Kept in sync with runSearch's own guard: at least two characters after
                        // trimming and no search running.
                        Button(
                            onClick = { runSearch(query) },
                            enabled = query.trim().length >= 2 && !busy,
                            modifier = Modifier.weight(1f),
                        ) { Text("Suchen") }
                    }
                }
            }
            item {
                // Switches between "auto" and "manual" and saves the choice in api.mode, which
                // runSearch reads to decide whether to fetch a position. The label shows the
                // current mode, not the one a tap switches to.
                TextButton(onClick = {
                    val m = if (mode == "auto") "manual" else "auto"
                    api.mode = m; mode = m
                }) { Text(if (mode == "auto") "Auto" else "Zu Hause") }
            }
            // The progress row also stays visible after busy turns false while the online lookup
            // runs, as long as a status text is set.
            if (busy || status != null) item {
                Column {
                    LinearProgressIndicator(Modifier.fillMaxWidth())
                    status?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
            error?.let { item { Text(it, color = MaterialTheme.colorScheme.error) } }
            // Recent searches are shown only on an idle screen with no result, so they vanish as
            // soon as a search begins.
            if (result == null && !busy && history.isNotEmpty()) {
                item { SectionTitle("Letzte Suchen") }
                item {
                    Row(Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        history.forEach { q ->
                            OutlinedButton(onClick = { runSearch(q) }) { Text(q) }
                        }
                    }
                }
            }
            // The bound reference to open is passed so the list extensions can open URLs without
            // holding a Context.
            result?.let { r ->
                results(r, online, onlineErr, ::open)
            }
        }
    }
}

/**
 * Adds the rows for one SearchResult in fixed order: mode header, nearby offers, regular prices,
 * the online section, links to the comparison sites, offers from markets out of range, the
 * coverage note and any sources that could not be reached.
 */
private fun LazyListScope.results(
    r: SearchResult, online: List<Item>?,
    onlineErr: String?, open: (String?) -> Unit,
) {
    // Kopfkarte mit dem Suchmodus
    item {
        // Only the mode value "home" counts as at home; every other value is shown as on the move.
        val where = if (r.mode == "home") "Zu Hause" else "Unterwegs"
        Card(Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = Color(0xFFE8F3EC))) {
            Text("📍 $where",
                modifier = Modifier.padding(12.dp),
                fontWeight = FontWeight.SemiBold)
        }
    }
    // Each section always adds its title row, so an empty list shows its title followed by the
    // fallback text.
    section("Angebote in der Nähe", r.offers,
        "Keine passenden Prospektangebote im Umkreis.", open)
    section("Normalpreise", r.regular,
        "Keine Normalpreise gefunden (frei abrufbar nur bei ALDI SÜD und dm).", open)
    item { SectionTitle("Bei Geizhals") }
    when {
        // A null list means the online lookup in runSearch has not finished yet.
        online == null -> item {
            Text("Suche bei Geizhals läuft …", style = MaterialTheme.typography.bodySmall)
        }
        // An empty list covers both no hits and a failed lookup; onlineErr, if set, takes the
        // place of the default text.
        online.isEmpty() -> item {
            Text(onlineErr ?: "Keine Treffer bei Geizhals.",
                style = MaterialTheme.typography.bodySmall)
        }
        else -> {
            item {
                Text("Günstigste Online-Angebote", style = MaterialTheme.typography.bodySmall)
            }
            items(online) { ItemCard(it, open) }
        }
    }
    item {
        Row(Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            // Passing a null link to open is harmless, because openUrl ignores null.
            OutlinedButton(onClick = { open(r.geizhals) }) { Text("Geizhals") }
            OutlinedButton(onClick = { open(r.idealo) }) { Text("Idealo") }
        }
    }
    // The empty text is "" and the call only happens when the list has entries, so this section
    // never shows a fallback line.
    if (r.offersElsewhere.isNotEmpty()) section(
        "Angebote anderer Märkte (nicht im Umkreis)", r.offersElsewhere, "", open)
    item {
        Text(r.notCovered, color = Color.Gray, style = MaterialTheme.typography.bodySmall)
    }
    // All unreachable sources are joined into one line, separated by semicolons.
    if (r.errors.isNotEmpty()) item {
        Text("Nicht erreichbar: " + r.errors.joinToString("; "),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Adds a title row, then one ItemCard per item. An empty list gets one fallback text row instead,
 * or nothing when emptyText is empty.
 */
private fun LazyListScope.section(
    title: String, items: List<Item>,
    emptyText: String, open: (String?) -> Unit,
) {
    item { SectionTitle(title) }
    if (items.isEmpty()) {
        if (emptyText.isNotEmpty()) item {
            Text(emptyText, style = MaterialTheme.typography.bodySmall)
        }
    } else items(items) { ItemCard(it, open) }
}

/**
 * Adds top padding so each section title sits apart from the cards above it.
 */
@Composable
private fun SectionTitle(t: String) {
    Text(t, fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp))
}

/**
 * Shows one offer as a tappable card that opens the item's URL. The left side holds retailer,
 * name, details, validity, loyalty note and store. The right side holds current price,
 * struck-through old price and unit price. Every optional field that is null adds no row.
 */
@Composable
fun ItemCard(i: Item, open: (String?) -> Unit) {
    Card(Modifier.fillMaxWidth().clickable { open(i.url) }) {
        Row(Modifier.padding(12.dp)) {
            // Without an image the spacer is left out too, so the text starts at the card's edge.
            i.image?.let {
                AsyncImage(model = it, contentDescription = null,
                    modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Fit)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                // The name below is built so that brand "Milka" with title "Milka Alpenmilch"
                // stays "Milka Alpenmilch", while brand "dm" with title "Shampoo" becomes "dm
                // Shampoo".
                Text(i.retailer, color = Green, fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelLarge)
                // Marke voranstellen, sofern sie nicht schon im Titel steht
                val name = listOfNotNull(
                    i.brand?.takeUnless { i.title.contains(it, ignoreCase = true) },
                    i.title,
                ).joinToString(" ")
                Text(name, fontWeight = FontWeight.SemiBold,
                    maxLines = 2, overflow = TextOverflow.Ellipsis)
                // A description that is only whitespace is treated like a missing one.
                i.description?.takeIf { it.isNotBlank() }?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall,
                        maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
                // validity returns null when neither date can be parsed or only a past start
                // remains, and then no row is added.
                validity(i.validFrom, i.validTo)?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
                // Items with loyalty set get this red note so that card-only prices stand out.
                if (i.loyalty) Text("nur mit Kundenkarte/App",
                    color = Offer, style = MaterialTheme.typography.bodySmall)
                i.store?.let { s ->
                    Text(
                        "📍 ${s.address.ifBlank { s.name }} • ${s.distKm.kmText()}",
                        color = Color(0xFF1565C0),
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.clickable {
                            // Tapping the store line opens a geo: URI with the coordinates and the
                            // URL-encoded store name as the pin label. The text itself shows the
                            // address, or the store name when the address is blank.
                            open("geo:${s.lat},${s.lon}" +
                                "?q=${s.lat},${s.lon}(${Uri.encode(s.name)})")
                        },
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                i.price?.let {
                    // Prices from the "marktguru" source are drawn in the offer red; all others
                    // use the normal surface text colour.
                    Text(it.euro(),
                        color = if (i.source == "marktguru") Offer else
                            MaterialTheme.colorScheme.onSurface,
                        fontSize = 20.sp, fontWeight = FontWeight.Bold)
                }
                i.oldPrice?.let {
                    Text(it.euro(), textDecoration = TextDecoration.LineThrough,
                        style = MaterialTheme.typography.bodySmall)
                }
                i.unitPrice?.let {
                    Text(it, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
