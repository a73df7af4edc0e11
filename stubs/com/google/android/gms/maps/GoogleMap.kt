// Stand-in for Google Play services' map (the real map renderer is not served). It draws nothing: it
// keeps the markers, lines, map type, camera and listeners that the app hands it, so that they can be
// read, and taps, marker clicks and drags can be fired through the stored listeners.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

class GoogleMap {
    var mapType = MAP_TYPE_NORMAL
    var isMyLocationEnabled = false
    val markers = ArrayList<Marker>()
    val polylines = ArrayList<Polyline>()
    var camera: CameraUpdate? = null
        private set
    var onMapClickListener: OnMapClickListener? = null
        private set
    var onMarkerClickListener: OnMarkerClickListener? = null
        private set
    var onMarkerDragListener: OnMarkerDragListener? = null
        private set

    fun addMarker(options: MarkerOptions): Marker {
        // Only the position is kept; the real marker keeps title, draggable and other options.
        return Marker(this, options.position).also { markers += it }
    }

    fun addPolyline(options: PolylineOptions): Polyline {
        return Polyline(this, options.points.toList(), options.color).also { polylines += it }
    }

    fun clear() {
        markers.clear()
        polylines.clear()
    }

    fun animateCamera(update: CameraUpdate) {
        camera = update
    }

    fun setOnMapClickListener(listener: OnMapClickListener?) {
        onMapClickListener = listener
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        onMarkerClickListener = listener
    }

    fun setOnMarkerDragListener(listener: OnMarkerDragListener?) {
        onMarkerDragListener = listener
    }

    fun interface OnMapClickListener {
        fun onMapClick(point: LatLng)
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface OnMarkerDragListener {
        fun onMarkerDragStart(marker: Marker)
        fun onMarkerDrag(marker: Marker)
        fun onMarkerDragEnd(marker: Marker)
    }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
    }
}
