/*
 * Contract between an activity and a map-based measuring engine: initialise it with a listener,
 * attach a GoogleMap, start updates, then add or remove points during a calculation and stop it
 * before checking readiness and saving.
 */
package quametra.tk.interfaces

import android.content.Context
import android.os.Bundle

import com.google.android.gms.maps.GoogleMap

import quametra.tk.exceptions.StatusException
import quametra.tk.types.CalculationMode

import java.io.File
import java.io.IOException

interface GenericMapManager {


    @Throws(SecurityException::class)
    fun initMapManager(context: Context, activityListener: ActivityListener)

    fun addPoint()
    fun removePoint()
    @Throws(SecurityException::class)
    fun setGoogleMap(googleMap: GoogleMap)

    fun startCalculation(calculationMode: CalculationMode)
    fun stopCalculation()


    fun isReadyToSave(): Boolean
    fun isSaved(): Boolean
    @Throws(IOException::class, StatusException::class)
    fun saveData(areaFileName: String): File

    fun isCalculationAuto(): Boolean
    fun getCalculationMode(): CalculationMode
    fun switchGPSCalculation()

    fun satelliteMapSwitch()
    fun reset()

    /**
     * restoreValuesFromBundle and onSaveInstanceState work as a pair so a calculation can survive
     * activity recreation.
     */
    fun restoreValuesFromBundle(savedInstanceState: Bundle)
    fun onSaveInstanceState(savedInstanceState: Bundle)

    fun stopUpdates()
    @Throws(SecurityException::class)
    fun startUpdates()
}
