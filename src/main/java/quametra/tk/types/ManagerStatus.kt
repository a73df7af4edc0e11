/*
 * Holds the live state of one measurement: the point list, the input mode and the area or track
 * type derived from that mode. Callers change the mode through setMode or setDone so the type
 * stays in step, add or remove points, and read the result through getCalculationValue.
 * saveInstanceState writes the points, mode and type to a Bundle and restoreInstanceState reads
 * them back. notifyStatus passes the state to a listener as an AreaData that shares the same point
 * list.
 */
package quametra.tk.types

import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import quametra.tk.interfaces.ActivityListener
import quametra.tk.utils.MapUtils
import quametra.tk.utils.Util

class ManagerStatus {

    /**
     * Becomes true through setDone or through restoring a DONE mode; nothing here sets it back to
     * false.
     */
    var isDone = false
        private set
    var isSaved = false

    var listOfPoints = ArrayList<LatLng>()
        private set

    // tag of type of calculation resulted (track or area)
    var calculationType = ""
    var calculationMode = CalculationMode.NONE
        private set

    /**
     * Returns square meters for an area and meters for a track, both from the same points; with no
     * type set yet it returns -1.0.
     */
    fun getCalculationValue(): Double {
        return when {
            AreaData.AREA_TYPE == calculationType -> {
                MapUtils.computeArea(listOfPoints)
            }
            AreaData.TRACK_TYPE == calculationType -> {
                MapUtils.computeTrack(listOfPoints)
            }
            else -> {
                -1.0
            }
        }
    }

    fun getLastPoint(): LatLng? {
        if(!Util.isSafe(listOfPoints)) {
            return null
        }
        val i = listOfPoints.size - 1
        if (i < 0) {
            return null
        }
        return listOfPoints.get(i)
    }

    fun getFirstPoint(): LatLng? {
        if(!Util.isSafe(listOfPoints)) {
            return null
        }
        return listOfPoints.get(0)
    }

    fun addLocation(location: LatLng) {
        listOfPoints.add(location)
    }

    fun removeLastPoint() {
        if(!Util.isSafe(listOfPoints)) {
            return
        }
        val i = listOfPoints.size - 1
        if (i < 0) {
            return
        }
        listOfPoints.removeAt(i)
    }

    /**
     * Finds the first equal point, so with [A, B, C] and B it returns A; the first point, or a
     * point not in the list, gives null.
     */
    fun getPreviousPoint(latLng: LatLng): LatLng? {
        if(!Util.isSafe(listOfPoints)) {
            return null
        }
        val index = listOfPoints.indexOf(latLng)
        if(index <= 0) {
            return null
        }
        return listOfPoints[index - 1]
    }

    fun restoreInstanceState(savedInstanceState: Bundle) {
        listOfPoints = savedInstanceState.getParcelableArrayList<LatLng>(ManagerStatus.POINTS_KEY) ?: ArrayList()
        calculationMode = savedInstanceState.getSerializable(ManagerStatus.CALCULATION_KEY) as CalculationMode
        calculationType = savedInstanceState.getString(ManagerStatus.TYPE_KEY) ?: ""
        // Only a DONE mode sets isDone; any other restored mode leaves the current flag as it was.
        if (calculationMode == CalculationMode.DONE) {
            isDone = true
        }
    }

    fun saveInstanceState(savedInstanceState: Bundle?) {
        savedInstanceState?.putParcelableArrayList(ManagerStatus.POINTS_KEY, listOfPoints)
        savedInstanceState?.putSerializable(ManagerStatus.CALCULATION_KEY, calculationMode)
        savedInstanceState?.putString(ManagerStatus.TYPE_KEY, calculationType)
    }

    fun notifyStatus(activityListener: ActivityListener?) {
        activityListener ?: return
        // The AreaData keeps a reference to this same list, so later addLocation calls change the
        // listener's points too.
        activityListener.onAreaDataChanged(AreaData(listOfPoints, calculationType, isDone))
    }

    fun setDone() {
        isDone = true
        setMode(CalculationMode.DONE)
    }

    fun setMode(value: CalculationMode) {
        // DONE and NONE keep the previous type, so a finished measurement still reports whether it
        // was an area or a track.
        if(value != CalculationMode.DONE && value != CalculationMode.NONE) {
            calculationType = when (value) {
                CalculationMode.AREA_AUTO, CalculationMode.AREA_P2P, CalculationMode.AREA_TAP -> AreaData.AREA_TYPE
                CalculationMode.TRACK_AUTO, CalculationMode.TRACK_P2P, CalculationMode.TRACK_TAP -> AreaData.TRACK_TYPE
                else -> ""
            }
        }
        calculationMode = value
    }

    fun isAreaCalculation(): Boolean {
        return AreaData.AREA_TYPE == calculationType
    }

    /**
     * Flips AUTO and P2P within the same family, so calculationType needs no update; TAP, NONE and
     * DONE are left unchanged.
     */
    fun switchAutoGPSCalculation() {
        when(calculationMode) {
            CalculationMode.AREA_AUTO -> calculationMode = CalculationMode.AREA_P2P
            CalculationMode.AREA_P2P -> calculationMode = CalculationMode.AREA_AUTO
            CalculationMode.TRACK_AUTO -> calculationMode = CalculationMode.TRACK_P2P
            CalculationMode.TRACK_P2P -> calculationMode = CalculationMode.TRACK_AUTO
            else -> { /* Do nothing */ }
        }

    }


    companion object {
        private const val POINTS_KEY = "POINTS_KEY"
        private const val CALCULATION_KEY = "CALC_KEY"
        private const val TYPE_KEY = "TYPE_KEY"
    }
}
