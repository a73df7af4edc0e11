/*
 * Carries one shape as a point list, a type string and a done flag, with setters open only inside
 * the module.
 */
package quametra.tk.types

import com.google.android.gms.maps.model.LatLng

class AreaData(listOfPoints: ArrayList<LatLng>, calculationType: String, done: Boolean = false, val areaName: String = "") {

    companion object {
        const val AREA_TYPE = "area"
        const val TRACK_TYPE = "track"
    }

    var listOfPoints: ArrayList<LatLng> = ArrayList()
        internal set
    var calculationType = ""
        internal set
    var isAreaDone = false
        internal set

    init {
        this.listOfPoints = listOfPoints
        this.calculationType = calculationType
        this.isAreaDone = done
    }

    /**
     * True only for the exact string "area"; "track" or an empty type gives false.
     */
    fun isAreaCalculation(): Boolean {
        return AREA_TYPE == calculationType
    }
}
