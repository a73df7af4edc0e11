/*
 * Wraps SphericalUtil to turn a Location into a LatLng and to measure point lists in meters and
 * square meters.
 */
package quametra.tk.utils

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.SphericalUtil

object MapUtils {
    fun CreateLatLng(location: Location): LatLng {
        return LatLng(location.latitude, location.longitude)
    }

    fun Location.createLatLng(): LatLng {
        return LatLng(this.latitude, this.longitude)
    }

    /**
     * Null or single-point lists give 0.0; otherwise the points are treated as a closed polygon.
     */
    fun computeArea(points: ArrayList<LatLng>?): Double {
        if (points == null || points.size <= 1) {
            return 0.0;
        }
        return SphericalUtil.computeArea(points)
    }

    fun distance(p1: LatLng, p2: LatLng) = SphericalUtil.computeDistanceBetween(p1, p2)

    /**
     * Sums the lengths of consecutive segments in meters; unlike computeArea, only a null list is
     * handled here.
     */
    fun computeTrack(points: ArrayList<LatLng>?): Double {
        if (points == null) {
            return 0.0;
        }
        return SphericalUtil.computeLength(points)
    }
}
