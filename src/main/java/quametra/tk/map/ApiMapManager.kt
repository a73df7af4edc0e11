/*
 * Drives point-by-point area and track measurement on a GoogleMap, fed by fused GPS fixes, map
 * taps or explicit addPoint calls. Points live in a ManagerStatus, and each added point is drawn
 * as a draggable marker plus a black segment to its predecessor, with the activity notified
 * through ActivityListener after each change. Call initMapManager first, which builds the location
 * client and icon, then setGoogleMap, then startUpdates; location updates begin only once the
 * client reports onConnected, which also redraws stored points. Dragging a marker rewrites its
 * point and rebuilds the whole drawing, and stopCalculation marks the run done and closes area
 * shapes.
 */
package quametra.tk.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.TextUtils

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationListener
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions

import quametra.tk.AreaCalculatorApp
import quametra.tk.CekoLog
import quametra.tk.R
import quametra.tk.exceptions.StatusException
import quametra.tk.interfaces.ActivityListener
import quametra.tk.interfaces.GenericMapManager
import quametra.tk.types.CalculationMode
import quametra.tk.types.ManagerStatus
import quametra.tk.utils.GPXUtils
import quametra.tk.utils.MapUtils
import quametra.tk.utils.Util

import java.io.File
import java.io.IOException

class ApiMapManager : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, GenericMapManager, LocationListener {



    /**
     * Latest fix from the fused provider or the saved-state bundle; it seeds the first point of
     * GPS runs and the live line in P2P modes.
     */
    private var myLastLocation: Location? = null
    /**
     * Set in initMapManager; drawing a point before that throws because the property is lateinit.
     */
    private lateinit var markerIcon: BitmapDescriptor
    private var mLocationRequest: LocationRequest? = null
    /**
     * Most recent segment between two consecutive points; it stays null until a segment is drawn
     * and acts as the guard for removePoint and the live line.
     */
    private var lastLineOfArea: Polyline? = null
    /**
     * Live line from the last stored point to the current position, replaced on each fix in P2P
     * modes.
     */
    private var lineToMyPosition: Polyline? = null
    private var googleMap: GoogleMap? = null
    /**
     * Replaced by a fresh instance in resetManager, so the point list and mode start over.
     */
    private var managerStatus = ManagerStatus()
    private var mGoogleApiClient: GoogleApiClient? = null
    private lateinit var activityListener: ActivityListener

    /**
     * Markers in the order their points were drawn, so the last entry belongs to the newest point
     * for removePoint.
     */
    private val listOfMarkers = ArrayList<Marker>()

    companion object {
        /**
         * The desired interval for location updates. Inexact. Updates may be more or less frequent.
         */
        const val UPDATE_INTERVAL_IN_MILLISECONDS: Long = 2000
        // Bundle key shared by onSaveInstanceState and restoreValuesFromBundle for myLastLocation.
        private const val LOCATION_KEY = "location-key"

        /**
         * The fastest rate for active location updates. Updates will never be more frequent
         * than this value.
         */
        const val FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2
    }

    /**
     * Must run before any other call: it sets the lateinit listener and icon and builds, without
     * connecting, the location client, then pushes the current status to the activity.
     */
    @Throws(SecurityException::class)
    override fun initMapManager(context: Context, activityListener: ActivityListener) {
        this.activityListener = activityListener

        markerIcon = bitmapDescriptorFromVector(context, R.drawable.circle_marker)


        buildGoogleApiClient(context)
        notifyAreaChanges()
    }

    /**
     * In AREA_AUTO and TRACK_AUTO every fix becomes a stored point; in the P2P modes a fix only
     * moves the live line and points come from addPoint; the activity hears of every fix in all
     * modes.
     */
    override fun onLocationChanged(location: Location) {
        myLastLocation = location
        if (managerStatus.calculationMode == CalculationMode.AREA_AUTO || managerStatus.calculationMode == CalculationMode.TRACK_AUTO) {
            addNewPointOnMap(if (myLastLocation != null) MapUtils.CreateLatLng(myLastLocation!!) else null)
        }
        if (managerStatus.calculationMode == CalculationMode.AREA_P2P || managerStatus.calculationMode == CalculationMode.TRACK_P2P) {
            updateLineToCurrentPosition()
        }
        activityListener.onLocationChanged(location)
    }

    /**
     * Stores the point, notifies the activity, then draws it; a null location is logged and
     * dropped, as happens when addPoint runs before any fix.
     */
    private fun addNewPointOnMap(location: LatLng?) {
        if (location == null){
            CekoLog.d( "adding point null")
            return
        }
        CekoLog.d( "adding point" + location.longitude)
        managerStatus.addLocation(location)
        notifyAreaChanges()
        drawPointOnMap(location)
    }

    private fun notifyAreaChanges() {
        managerStatus.notifyStatus(activityListener)
    }

    /**
     * Needs googleMap to be set because of the !! dereference. The tag keeps the exact LatLng so a
     * drag can find this point in listOfPoints by equality, and the segment to the previous point
     * becomes lastLineOfArea.
     */
    private fun drawPointOnMap(location: LatLng) {
        val marker = googleMap!!.addMarker(MarkerOptions().position(location)
                .anchor(0.5f, 0.5f)
                .icon(markerIcon)
                .draggable(true))
        marker.tag = location
        val previousPoint = managerStatus.getPreviousPoint(location)
        if (previousPoint != null)
            lastLineOfArea = addLineOnMap(previousPoint, location)
        listOfMarkers.add(marker)
    }

    /**
     * Acts only once a segment exists, so with a single point no live line is drawn; the old line
     * is removed before the new one is added so this method leaves at most one.
     */
    private fun updateLineToCurrentPosition() {
        if (googleMap == null || lastLineOfArea == null || myLastLocation == null)
            return
        val previousPoint = managerStatus.getLastPoint()
        if (lineToMyPosition != null)
            lineToMyPosition!!.remove()
        lineToMyPosition = addLineOnMap(previousPoint, MapUtils.CreateLatLng(myLastLocation!!))
    }

    /**
     * Returns null without drawing when the map or either end is missing, and callers treat null
     * as no line.
     */
    private fun addLineOnMap(latLngFrom: LatLng?, latLngTo: LatLng?): Polyline? {
        return if (googleMap == null || latLngFrom == null || latLngTo == null) {
            null
        } else googleMap!!.addPolyline(PolylineOptions().add(latLngFrom, latLngTo).width(5f).color(Color.BLACK))

    }

    /**
     * Removes the live line only when a segment exists; lineToMyPosition keeps its reference
     * afterwards.
     */
    private fun removeLineToCurrentPosition() {
        if (googleMap == null)
            return
        if (lastLineOfArea == null)
            return
        lineToMyPosition?.remove()
    }

    /**
     * isMyLocationEnabled needs location permission, hence the SecurityException; the listeners
     * set here feed drags and taps into the same point list that GPS input uses.
     */
    @Throws(SecurityException::class)
    override fun setGoogleMap(googleMap: GoogleMap) {
        this.googleMap = googleMap
        googleMap.isMyLocationEnabled = true
        // Consume marker clicks so the default info window/camera move is suppressed
        googleMap.setOnMarkerClickListener { true }
        googleMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {

            }

            override fun onMarkerDrag(marker: Marker) {

            }

            // The tag still holds the pre-drag LatLng, so indexOf finds the slot to overwrite, and
            // a tag missing from the list (-1) ends the handler; the redraw then rebuilds every
            // marker with fresh tags, so a second drag of the same marker also finds its point.
            override fun onMarkerDragEnd(marker: Marker) {
                CekoLog.d("Marker drag end")
                val newPosition = marker.position
                val indexOfOldPosition = managerStatus.listOfPoints.indexOf(marker.tag)
                if (indexOfOldPosition == -1)
                    return

                managerStatus.listOfPoints.removeAt(indexOfOldPosition)
                managerStatus.listOfPoints.add(indexOfOldPosition, newPosition)
                reDrawArea()
                notifyAreaChanges()
            }

        })

        // Taps add points only in AREA_TAP and TRACK_TAP and are ignored in every other mode.
        googleMap.setOnMapClickListener { latLng ->
            if (managerStatus.calculationMode == CalculationMode.AREA_TAP || managerStatus.calculationMode == CalculationMode.TRACK_TAP) {
                addNewPointOnMap(latLng)
            }
        }
    }

    /**
     * Clearing the map also removes the live line and any closing segment; lastLineOfArea is reset
     * first so that after the loop it refers to a segment drawn in this pass.
     */
    private fun reDrawArea() {
        googleMap?.clear()
        listOfMarkers.clear()
        lastLineOfArea = null
        for (point in managerStatus.listOfPoints)
            this.drawPointOnMap(point)
    }

    /**
     * Clears the previous drawing and status before setting the mode; in GPS-driven modes a known
     * fix becomes the first point at once, while tap modes start empty.
     */
    override fun startCalculation(calculationMode: CalculationMode) {
        resetManager()
        managerStatus.setMode(calculationMode)

        if ((calculationMode == CalculationMode.AREA_AUTO
                        || calculationMode == CalculationMode.AREA_P2P
                        || calculationMode == CalculationMode.TRACK_AUTO
                        || calculationMode == CalculationMode.TRACK_P2P) && myLastLocation != null) {
            addNewPointOnMap(MapUtils.CreateLatLng(myLastLocation!!))
        }
    }

    /**
     * Does nothing when no run is active (NONE or DONE). Tap modes never draw a live line, so
     * removal is skipped for them; for area runs a segment from the first to the last point closes
     * the shape, and since it is kept in no field only a map clear removes it.
     */
    override fun stopCalculation() {
        val curMode = managerStatus.calculationMode
        if (curMode == CalculationMode.NONE || curMode == CalculationMode.DONE)
            return

        managerStatus.setDone()
        notifyAreaChanges()
        if (curMode != CalculationMode.AREA_TAP && curMode != CalculationMode.TRACK_TAP)
            removeLineToCurrentPosition()
        val firstPoint = managerStatus.getFirstPoint()
        val lastPoint = managerStatus.getLastPoint()
        if (managerStatus.isAreaCalculation())
            addLineOnMap(firstPoint, lastPoint)
    }

    /**
     * Needs at least two points and a finished run: one point, or five points while still
     * measuring, both give false.
     */
    override fun isReadyToSave(): Boolean{
        return if (Util.isSafe(managerStatus.listOfPoints) && managerStatus.listOfPoints.size >= 2)
            managerStatus.isDone
        else
            false
    }

    override fun isCalculationAuto(): Boolean{
        return managerStatus.calculationMode == CalculationMode.TRACK_AUTO || managerStatus.calculationMode == CalculationMode.AREA_AUTO
    }

    /**
     * Toggles the auto GPS state inside managerStatus and pushes the new status to the activity.
     */
    override fun switchGPSCalculation() {
        managerStatus.switchAutoGPSCalculation()
        notifyAreaChanges()
    }

    override fun isSaved(): Boolean {
        return managerStatus.isSaved
    }

    /**
     * Writes into AreaCalculatorApp.saveFolder and throws StatusException when the calculation
     * type is empty, the run is not ready to save, or the value is negative. The name passed on
     * drops the last four characters, so "field.gpx" is saved as "field", and a name shorter than
     * four characters makes substring throw.
     */
    @Throws(IOException::class, StatusException::class)
    override fun saveData(areaFileName: String): File  {
        val fullPath = AreaCalculatorApp.saveFolder.absolutePath + File.separator + areaFileName

        val calcType = managerStatus.calculationType
        if (TextUtils.isEmpty(calcType))
            throw StatusException()
        if (!isReadyToSave())
            throw StatusException()
        val calcValue = managerStatus.getCalculationValue()
        if (calcValue < 0) {
            throw StatusException()
        }

        val points = managerStatus.listOfPoints
        val file = GPXUtils.saveArea(points, fullPath, calcType, areaFileName.substring(0, areaFileName.length - 4), calcValue)
        managerStatus.isSaved = true
        notifyAreaChanges()
        return file
    }

    /**
     * With no map attached it returns before anything is reset, managerStatus included.
     */
    private fun resetManager() {
        if (googleMap == null)
            return
        googleMap!!.clear()
        lastLineOfArea = null
        lineToMyPosition = null
        managerStatus = ManagerStatus()
    }

    /**
     * Adds the current fix as a point in whatever mode is active; with no fix yet nothing is
     * added.
     */
    override fun addPoint() {
        addNewPointOnMap(if (myLastLocation != null) MapUtils.CreateLatLng(myLastLocation!!) else null)
    }

    override fun getCalculationMode(): CalculationMode {
        return managerStatus.calculationMode
    }

    /**
     * Toggles between satellite and normal map types; with no map both safe calls do nothing.
     */
    override fun satelliteMapSwitch() {
        val mapType = googleMap?.mapType
        if(mapType == null ||  mapType != GoogleMap.MAP_TYPE_SATELLITE)
            googleMap?.mapType = GoogleMap.MAP_TYPE_SATELLITE
        else
            googleMap?.mapType = GoogleMap.MAP_TYPE_NORMAL
    }

    /**
     * Acts only while lastLineOfArea exists, which also keeps the first point from being removed.
     * Because the reference is cleared after one removal, points A, B, C become A, B on the first
     * call, and a second call does nothing until another point is drawn.
     */
    override fun removePoint() {
        if(googleMap != null && lastLineOfArea != null) {

            managerStatus.removeLastPoint()
            notifyAreaChanges()

            lastLineOfArea?.remove()
            lastLineOfArea = null

            val removingMarker = listOfMarkers[listOfMarkers.size - 1]
            removingMarker.remove()
            listOfMarkers.remove(removingMarker)

        }
    }

    /**
     * Clears through resetManager, then pushes the resulting status to the activity.
     */
    override fun reset() {
        resetManager()

        notifyAreaChanges()
    }

    /**
     * myLastLocation is overwritten only when the key is present; points and mode go into the
     * existing managerStatus, and the map is redrawn later, when the client connects.
     */
    override fun restoreValuesFromBundle(savedInstanceState: Bundle) {
        CekoLog.d("Updating values from bundle")
        if (savedInstanceState.keySet().contains(LOCATION_KEY))
            myLastLocation = savedInstanceState.getParcelable(LOCATION_KEY)
        managerStatus.restoreInstanceState(savedInstanceState)

        CekoLog.d("Restored from bundle: " + managerStatus.calculationMode)
    }

    /**
     * Stores the last fix, possibly null, under LOCATION_KEY and lets managerStatus write its own
     * state.
     */
    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        CekoLog.d( "saving values from bundle")
        savedInstanceState.putParcelable(LOCATION_KEY, myLastLocation)
        managerStatus.saveInstanceState(savedInstanceState)
    }

    /**
     * Uses this object as both connection and failure callback; connecting is left to
     * startUpdates.
     */
    @Synchronized
    private fun buildGoogleApiClient(context: Context) {
        CekoLog.d( "Building GoogleApiClient")
        mGoogleApiClient = GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build()
        createLocationRequest()
    }

    /**
     * Asks for high-accuracy fixes about every 2000 ms, never faster than 1000 ms (half of 2000).
     */
    private fun createLocationRequest() {
        mLocationRequest = LocationRequest()
        mLocationRequest!!.interval = UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest?.fastestInterval = FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS
        mLocationRequest?.priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }

    /**
     * Needs a connected client, which is why it is called from onConnected.
     */
    @Throws(SecurityException::class)
    private fun startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this)
    }

    /**
     * An IllegalStateException from the removal is ignored so that stopUpdates still goes on to
     * disconnect.
     */
    private fun stopLocationUpdates() {
        if (mGoogleApiClient == null)
            return
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this
            )
        } catch (e: IllegalStateException) {
        }

    }

    /**
     * Connecting leads to onConnected, which starts location updates; before initMapManager the
     * client is null and this does nothing.
     */
    override fun startUpdates() {
        mGoogleApiClient?.connect()
    }

    override fun stopUpdates() {
        stopLocationUpdates()
        mGoogleApiClient?.disconnect()
    }

    /**
     * Starts updates and redraws the stored points, for example after a restore from a bundle.
     */
    override fun onConnected(connectionHint: Bundle?) {
        CekoLog.d( "Connected to GoogleApiClient")

        startLocationUpdates()
        restoreMap()
    }

    /**
     * Reconnects at once, and onConnected then requests updates again.
     */
    override fun onConnectionSuspended(cause: Int) {
        CekoLog.d( "Connection suspended")
        mGoogleApiClient?.connect()
    }

    /**
     * Failures are only logged; no message reaches the activity.
     */
    override fun onConnectionFailed(result: ConnectionResult) {
        CekoLog.d( "Connection failed: ConnectionResult.getErrorCode() = ${result.errorCode}")
    }


    /**
     * With two points or fewer the redraw is all that happens; for a finished area run with three
     * or more points the closing segment from first to last point is added back.
     */
    private fun restoreMap() {
        reDrawArea()

        when {
            managerStatus.listOfPoints.size <= 2 -> return
            managerStatus.calculationMode == CalculationMode.DONE && managerStatus.isAreaCalculation() ->
                addLineOnMap(managerStatus.getFirstPoint(), managerStatus.getLastPoint())
        }

    }

    /**
     * Rasterises the vector drawable at its intrinsic size into an ARGB_8888 bitmap for use as the
     * marker icon; a missing drawable fails at the !! dereference.
     */
    private fun bitmapDescriptorFromVector(context: Context, vectorResId: Int): BitmapDescriptor {
        val vectorDrawable = ContextCompat.getDrawable(context, vectorResId)
        vectorDrawable?.setBounds(0, 0, vectorDrawable.intrinsicWidth, vectorDrawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(vectorDrawable!!.intrinsicWidth,
                vectorDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        vectorDrawable.draw(canvas)
        return BitmapDescriptorFactory.fromBitmap(bitmap)
    }

    /**
     * Animates the camera to zoom level 13 on the location, and does nothing without a location or
     * a map.
     */
    private fun zoomOnLocation(location: LatLng?) {
        if (location != null && this.googleMap != null) {
            googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 13f))
        }
    }

}
