/*
 * Builds the search bar: a single-line text field bound to query, next to a camera button. Each
 * keystroke writes straight into the caller-owned query state. The keyboard's search action passes
 * every state holder, the API, the context and the current query.value on to runSearch. The camera
 * button only starts a CAMERA permission request through cameraLauncher, whose result callback
 * belongs to the caller. In this row, query is the only state that is read or written.
 */
package de.welnoro.preissuche

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * SearchRow keeps no state of its own, so it recomposes whenever the caller's query state changes.
 */
@Composable
fun SearchRow(
    focusManager: FocusManager,
    scope: CoroutineScope,
    api: Api,
    context: Context,
    onLogout: () -> Unit,
    cameraLauncher: ManagedActivityResultLauncher<String, Boolean>,
    query: MutableState<String>,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    result: MutableState<SearchResult?>,
    online: MutableState<List<Item>?>,
    onlineError: MutableState<String?>,
    status: MutableState<String?>,
    history: MutableState<List<String>>,
) {
    // Centering vertically lines up the 56.dp camera button with the text field's height.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Modifier.weight(1f) gives the field all the width left over after the 8.dp spacer and
        // the 56.dp button. ImeAction.Search shows a search key on the keyboard, which triggers
        // onSearch.
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            placeholder = { Text("Suchbegriff oder EAN (≥8 Ziffern)") },
            singleLine = true,
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            trailingIcon = {
                if (query.value.isNotEmpty()) {
                    // The clear button appears only while query is non-empty. Tapping it resets
                    // the text to an empty string but leaves result, error and the other states
                    // untouched.
                    IconButton(onClick = { query.value = "" }) {
                        Icon(Icons.Filled.Close, contentDescription = "Loeschen")
                    }
                }
            },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = {
                runSearch(
                    focusManager,
                    scope,
                    busy,
                    query,
                    error,
                    result,
                    online,
                    onlineError,
                    api,
                    context,
                    status,
                    history,
                    onLogout,
                    query.value
                )
            }),
            modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(8.dp))
        // The launcher takes a permission name as its String input and reports the grant as a
        // Boolean to the caller's callback.
        FilledIconButton(
            onClick = { cameraLauncher.launch(Manifest.permission.CAMERA) },
            modifier = Modifier.size(56.dp)
        ) { Icon(Icons.Filled.PhotoCamera, contentDescription = "EAN scannen") }
    }
}
