// Stand-in for Google Play services' map callback (the real map renderer is not served).
package com.google.android.gms.maps

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}
