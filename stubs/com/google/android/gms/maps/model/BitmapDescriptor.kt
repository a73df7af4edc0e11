// Stand-in for Google Play services' marker icons (the real map renderer is not served).
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor

object BitmapDescriptorFactory {
    const val HUE_AZURE = 210f

    /**
     * Hue is ignored in this stub; real markers are tinted by it.
     */
    fun defaultMarker(hue: Float) = BitmapDescriptor()
    fun fromBitmap(bitmap: Bitmap) = BitmapDescriptor()
}
