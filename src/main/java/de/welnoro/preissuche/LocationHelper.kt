/*
 * Device position for the Auto search mode: a fresh fix from the first enabled provider, waited
 * for a few seconds, with the newest last known position as fallback.
 */
package de.welnoro.preissuche

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

object LocationHelper {
    private const val WAIT_MS = 5_000L

    /** Feine oder ungefähre Standortfreigabe erteilt. */
    fun hasPermission(ctx: Context) = listOf(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
    ).any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }

    /** Aktuelle Position, oder null ohne Freigabe bzw. wenn keine rechtzeitig kommt. */
    @SuppressLint("MissingPermission")
    suspend fun current(ctx: Context): Location? = withContext(Dispatchers.IO) {
        if (!hasPermission(ctx)) return@withContext null
        val lm = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val provider = lm.getProviders(true).firstOrNull { it != LocationManager.PASSIVE_PROVIDER }
            ?: return@withContext lastKnown(lm)
        val fix = CompletableDeferred<Location>()
        val listener = LocationListenerCompat { fix.complete(it) }
        try {
            LocationManagerCompat.requestLocationUpdates(lm, provider,
                LocationRequestCompat.Builder(0).build(), Runnable::run, listener)
            withTimeoutOrNull(WAIT_MS) { fix.await() } ?: lastKnown(lm)
        } catch (_: SecurityException) {
            lastKnown(lm)
        } finally {
            LocationManagerCompat.removeUpdates(lm, listener)
        }
    }

    /** The newest position any provider still holds. */
    @SuppressLint("MissingPermission")
    private fun lastKnown(lm: LocationManager) = lm.allProviders
        .mapNotNull { runCatching { lm.getLastKnownLocation(it) }.getOrNull() }
        .maxByOrNull { it.time }
}
