// Stand-in for Google Play services' fused location API (the location service is not served). It hands
// on to Android's own LocationManager (GPS provider) of the client's context.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.GoogleApiClient

fun interface LocationListener {
    fun onLocationChanged(location: Location)
}

class LocationRequest {
    var interval = 0L
    var fastestInterval = 0L
    var priority = 0

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}

class FusedLocationProviderApi {
    private val registered = HashMap<LocationListener, android.location.LocationListener>()

    @Throws(SecurityException::class)
    fun requestLocationUpdates(client: GoogleApiClient?, request: LocationRequest?, listener: LocationListener) {
        client ?: return
        removeLocationUpdates(client, listener)
        val androidListener = android.location.LocationListener { listener.onLocationChanged(it) }
        registered[listener] = androidListener
        // Only the request's interval reaches the platform GPS provider here, with no minimum
        // distance, and fastestInterval and priority are ignored, unlike the fused provider, which
        // uses both.
        locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request?.interval ?: 0L, 0f,
                androidListener, Looper.getMainLooper())
    }

    fun removeLocationUpdates(client: GoogleApiClient?, listener: LocationListener) {
        val androidListener = registered.remove(listener) ?: return
        if (client != null) locationManager(client).removeUpdates(androidListener)
    }

    private fun locationManager(client: GoogleApiClient) =
            client.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
}

object LocationServices {
    val API = Api()
    val FusedLocationApi = FusedLocationProviderApi()
}
