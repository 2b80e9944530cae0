/*
 * Shows a tappable update notice as a card in a lazy list. The card has a pale yellow background
 * and holds a bold heading above a smaller hint line. The tap handler reads api.downloadUrl only
 * when the card is clicked, not when it is composed, and hands it with the given Context to
 * openUrl.
 */
package de.welnoro.preissuche

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Extension on LazyItemScope, so it can only be called inside a lazy list item. Tapping anywhere
 * on the card passes api.downloadUrl to openUrl.
 */
@Composable
fun LazyItemScope.CardItem(context: Context, api: Api) {
    // The clickable modifier sits on the Card itself, so taps anywhere on its surface, padding
    // included, open the download link, not just taps on the text.
    Card(
        colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF3CD)),
        modifier = Modifier
            .fillMaxWidth()
            .clickable { openUrl(context, api.downloadUrl) }
    ) {
        // The 12.dp inner padding keeps both text lines off the card edge.
        Column(Modifier.padding(12.dp)) {
            Text("🆕 Update verfügbar!", fontWeight = FontWeight.Bold)
            // The 4.dp gap separates the bold heading from the 13.sp hint below it.
            Spacer(Modifier.height(4.dp))
            Text("Tippe hier zum Herunterladen", fontSize = 13.sp)
        }
    }
}
