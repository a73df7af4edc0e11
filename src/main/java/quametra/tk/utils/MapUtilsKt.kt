@file:JvmName("MapUtilsKt")

package quametra.tk.utils

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.LatLng

/**
 * Centers the map on desidered location  with specific zoom value.
 *
 * @param location desired location
 * @param level desired zoom level
 */
fun GoogleMap.zoomToLocation(location: LatLng, level: Float) {
    // This animates the camera instead of jumping to the location. Level uses the GoogleMap zoom
    // scale, where larger values are closer.
    this.animateCamera(CameraUpdateFactory.newLatLngZoom(location, level))
}
