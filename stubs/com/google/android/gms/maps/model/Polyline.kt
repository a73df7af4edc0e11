// Stand-in for Google Play services' map lines (the real map renderer is not served).
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline(private val map: GoogleMap, val points: List<LatLng>, val color: Int) {
    fun remove() {
        map.polylines.remove(this)
    }
}

class PolylineOptions {
    val points = ArrayList<LatLng>()
    var color = 0
        private set

    fun add(vararg latLngs: LatLng) = apply { points += latLngs }
    /**
     * Width is ignored here, unlike the real options.
     */
    fun width(width: Float) = this
    fun color(color: Int) = apply { this.color = color }
}
