/*
 * Shows saved areas read-only on a Google map: setAreaList hands in the areas, and each one is
 * drawn as point markers joined by colored lines, closed into a polygon when it is an area
 * calculation. The map arrives asynchronously after onCreate calls getMapAsync, so areas given
 * earlier are only stored in areaList and are drawn when onMapReady replays them. The first area's
 * first point sets the camera, and its area and perimeter fill the info overlay. Tapping a marker
 * shows the info of the area whose name the marker carries. The options menu is cut down to
 * sharing only.
 */
package quametra.tk.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.annotation.ColorInt

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

import quametra.tk.CekoLog
import quametra.tk.R
import quametra.tk.activities.MainActivity
import quametra.tk.types.AreaData
import quametra.tk.types.Unit
import quametra.tk.utils.Conversion
import quametra.tk.utils.MapUtils
import quametra.tk.utils.PrefUtils
import quametra.tk.utils.Util
import quametra.tk.utils.setVisible
import quametra.tk.utils.zoomToLocation

import java.util.LinkedList

import kotlin.math.roundToInt

class LoadMapFragment : SupportMapFragment(), OnMapReadyCallback {

    private lateinit var gMap: GoogleMap
    /**
     * Set to true only in onMapReady; until then gMap is unset, so loadAreas and
     * satelliteMapSwitch check this flag before touching the map.
     */
    private var initialized = false
    /**
     * Replaced in onCreate by the circle_marker vector; the azure default only stands until then.
     */
    private var markerIcon: BitmapDescriptor = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)

    /**
     * Holds the areas currently shown; the marker click listener searches it by name.
     */
    private val areaList = ArrayList<AreaData>()

    // info ui
    private val distanceUnit: Unit get() = PrefUtils.getDistanceUnit(context)
    private val areaUnit: Unit get() = PrefUtils.getAreaUnit(context)
    private val areaNameTv: TextView by lazy { view!!.findViewById<TextView>(R.id.frg_map_loading_tvAreaNameLabel) }
    private val perimeterValTv: TextView by lazy { view!!.findViewById<TextView>(R.id.frg_map_loading_tvPerimeterValue) }
    private val areaValTv: TextView by lazy { view!!.findViewById<TextView>(R.id.frg_map_loading_tvAreaValue) }

    private val colorList = LinkedList<Int>()
    /**
     * Hands out colors in turn from a queue that is refilled with black and blue whenever it is
     * empty, so the first area's lines are black, the second's blue and the third's black again.
     */
    private fun nextColor(): Int {
        // repeat color list after using all items
        if (colorList.isEmpty()) {
            // prepare colors
            colorList += listOf(Color.BLACK, Color.BLUE)
        }

        return colorList.remove()
    }

    fun setAreaList(list: List<AreaData>) {
        loadAreas(list)
    }

    /**
     * Any type other than satellite, including hybrid or terrain, switches to satellite; before
     * the map is ready the call does nothing.
     */
    fun satelliteMapSwitch() {
        if (!initialized) {
            return
        }
        if (gMap.mapType == GoogleMap.MAP_TYPE_SATELLITE) {
            gMap.mapType = GoogleMap.MAP_TYPE_NORMAL
        } else {
            gMap.mapType = GoogleMap.MAP_TYPE_SATELLITE
        }
    }

    private fun loadAreas(list: List<AreaData>) {
        areaList.clear()
        if (initialized) {
            gMap.clear()
        }
        // Before the map is ready, areas are only stored, not drawn; onMapReady calls this again
        // to draw them.
        list.forEach { area ->
            if (initialized) {
                drawArea(area)
            }
            areaList += area
        }
        if (initialized) {
            // Only the first area sets the camera and the info overlay, and only if it has at
            // least one point; an empty list leaves both as they were.
            if (areaList.isNotEmpty() && areaList[0].listOfPoints.isNotEmpty()) {
                gMap.zoomToLocation(areaList[0].listOfPoints[0], level = 13f)
                setAreaInfo(areaList[0])
            }
        }
    }

    private fun drawArea(area: AreaData) {
        // An area with no points, such as one read from a broken file, has nothing to draw.
        if (area.listOfPoints.isEmpty()) return
        val firstPoint = area.listOfPoints[0]
        val polygonColor = nextColor()
        gMap.drawPointOnMap(firstPoint, area.areaName)
        // Each further point gets a marker and a line from the point before it; for 4 points that
        // is 4 markers and 3 lines, plus the closing line below for an area calculation.
        for (i in 1 until area.listOfPoints.size) {
            gMap.drawPointOnMap(area.listOfPoints[i], area.areaName)
            if (i == 1) {
                // first segment starts at the first point
                gMap.addLineOnMap(firstPoint, area.listOfPoints[i], polygonColor)
            } else {
                // all next points continuously
                gMap.addLineOnMap(area.listOfPoints[i - 1], area.listOfPoints[i], polygonColor)
            }
        }

        // close the polygon for area calculations
        if (area.isAreaCalculation())
            // The closing segment joins the last point back to the first, so 4 points give a
            // fourth line.
            gMap.addLineOnMap(firstPoint, area.listOfPoints[area.listOfPoints.size - 1], polygonColor)
    }

    private fun GoogleMap.drawPointOnMap(location: LatLng, name: String) {
        val marker = this.addMarker(
            MarkerOptions()
                .position(location)
                .anchor(0.5f, 0.5f)
                .icon(markerIcon)
                .draggable(false)
        )

        // The area name stored as the tag is what the marker click listener in onMapReady matches
        // against areaList.
        marker!!.tag = name
    }

    private fun GoogleMap.addLineOnMap(firstPoint: LatLng, secondPoint: LatLng, @ColorInt polyColor: Int) {
        // Each call adds a separate two-point polyline 5 pixels wide, rather than one long line
        // per area.
        this.addPolyline(
            PolylineOptions()
                .add(firstPoint, secondPoint)
                .width(5f)
                .color(polyColor)
        )
    }

    private fun setAreaInfo(area: AreaData) {
        // Also sets the activity title and tells MainActivity which area is selected; the as? cast
        // lets a host that is not MainActivity skip that step.
        this.activity?.title = area.areaName
        (this.activity as? MainActivity)?.setCurrentSelected(area.areaName)
        setVisible(areaNameTv, false)
        if (area.isAreaCalculation()) {
            val areaMetersSq = MapUtils.computeArea(area.listOfPoints)
            // round
            val areaVal = Conversion.convertArea(areaMetersSq.roundToInt().toDouble(), areaUnit)
            areaValTv.text = "$areaVal ${Unit.toUnitTag(areaUnit)}"
        } else {
            areaValTv.text = "-"
        }
        // perimeter even for area and path type
        val trackLength = MapUtils.computeTrack(area.listOfPoints)
        // round
        val distanceVal = Conversion.convertDistance(trackLength.roundToInt().toDouble(), distanceUnit)
        perimeterValTv.text = "$distanceVal ${Unit.toUnitTag(distanceUnit)}"
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        //  only sharing is available here
        menu.findItem(R.id.action_save).isVisible = false
        menu.findItem(R.id.action_share).isVisible = true
        menu.findItem(R.id.action_done).isVisible = false
        menu.findItem(R.id.action_delete_point).isVisible = false
        menu.findItem(R.id.action_add_point).isVisible = false
        menu.findItem(R.id.action_reset).isVisible = false
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        // The info layout is laid over the map only when the map's root view is a FrameLayout;
        // otherwise the lazy TextView lookups above have no views to find.
        if (rootView is FrameLayout) {
            rootView.addView(inflater.inflate(R.layout.frg_map_loading_info, null))
        }
        setHasOptionsMenu(true)
        return rootView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        setHasOptionsMenu(true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        markerIcon = Util.bitmapDescriptorFromVector(requireContext(), R.drawable.circle_marker)
        // Starts the asynchronous map load; onMapReady is called back later with the map.
        this.getMapAsync(this)
    }

    override fun onMapReady(map: GoogleMap) {
        CekoLog.d("Map ready")
        gMap = map
        initialized = true
        // A copy is passed because loadAreas clears areaList first, which would otherwise empty
        // the very list it is about to iterate.
        loadAreas(areaList.toList())
        gMap.setOnMarkerClickListener { marker ->
            val areaName = marker.tag as String
            // Every area with a matching name is shown in turn, so with duplicate names the last
            // one's info stays.
            areaList.forEach { area ->
                if (area.areaName == areaName) {
                    setAreaInfo(area)
                }
            }
            // Returning true consumes the click, so the map skips its default camera move and info
            // window.
            true
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the title that setAreaInfo put on the activity.
        this.activity?.title = ""
    }
}
