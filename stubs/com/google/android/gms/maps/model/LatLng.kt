// Stand-in for Google Play services' LatLng (the real map library is not served): a value with public
// fields, as android-maps-utils reads them, that can go into a Bundle.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

/**
 * Values are kept unclamped here, unlike the real class.
 */
data class LatLng(@JvmField val latitude: Double, @JvmField val longitude: Double) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(source: Parcel) = LatLng(source.readDouble(), source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
        }
    }
}
