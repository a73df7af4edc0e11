// Stand-in for Google Play services' map markers (the real map renderer is not served).
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker(private val map: GoogleMap, var position: LatLng) {
    var tag: Any? = null

    fun remove() {
        map.markers.remove(this)
    }
}

class MarkerOptions {
    var position = LatLng(0.0, 0.0)
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    /**
     * Anchor, icon and draggable are ignored here, unlike the real options.
     */
    fun anchor(u: Float, v: Float) = this
    fun icon(descriptor: BitmapDescriptor) = this
    fun draggable(draggable: Boolean) = this
}
