/*
 * Each helper performs one user gesture and then drains the main looper, so every assertion sees
 * the state after posted work has run. Map taps, marker clicks and drags reach the app through the
 * listeners it set on the GoogleMap, and results are read back from its markers and polylines and
 * from the panel text views. GPS fixes are pushed into the platform LocationManager after the
 * clock moves on.
 */
package quametra.tk

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import quametra.tk.activities.MainActivity
import quametra.tk.activities.SettingsActivity
import quametra.tk.fragments.LoadMapFragment
import java.io.File
import java.time.Duration

/** One test a job of the app, driven through MainActivity as a user would. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The corners are 0.001° apart at the equator, so each side is about 111.2 m: three sides make
     * 333.6 m, and the closed square is about 111.2² ≈ 12 364 m².
     */
    private val square = listOf(LatLng(0.0, 0.0), LatLng(0.0, 0.001), LatLng(0.001, 0.001), LatLng(0.001, 0.0))

    @Before
    fun forgetProviderRoots() {
        // FileProvider keeps the files folder of the first test that shared in a static cache.
        val cache = FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        (cache.get(null) as MutableMap<*, *>).clear()
    }

    /**
     * Runs the main-looper tasks that are due now without moving the clock, and delayed tasks wait
     * for idleFor.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun start(): ActivityController<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { idle() }
    }

    private fun map(activity: MainActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as SupportMapFragment).getMapAsync { map = it }
        // The callback may not run at once, so the looper is drained before the captured map is
        // read, and !! fails the test if none came. After a load the fragment at R.id.map_fragment
        // holds the loaded map.
        idle()
        return map!!
    }

    private fun text(activity: MainActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun choose(activity: MainActivity, startId: Int) {
        // The start option is looked up in the bottom sheet that this click opens, which is the
        // newest dialog.
        activity.findViewById<View>(R.id.main_fab).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(startId)!!.performClick()
        idle()
    }

    private fun menu(activity: MainActivity, id: Int) {
        shadowOf(activity).clickMenuItem(id)
        idle()
    }

    private fun drawer(activity: MainActivity, id: Int) {
        activity.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(id, 0)
        idle()
    }

    private fun measure(activity: MainActivity, mode: Int, points: List<LatLng>): GoogleMap {
        choose(activity, mode)
        val map = map(activity)
        // The points go in order through the click listener the activity set on the map, so the
        // app takes them as taps.
        points.forEach { map.onMapClickListener!!.onMapClick(it) }
        idle()
        return map
    }

    private fun answer(name: String) {
        // The latest alert dialog is the name prompt, and its custom view must be a bare EditText
        // for the cast.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun fix(latitude: Double, longitude: Double, speed: Float = 1f, accuracy: Float = 4f) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.speed = speed
            this.accuracy = accuracy
        }
        // Fixes come at most once an update interval (2 s).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The fix is stamped after the clock has moved, so each fix carries a later elapsed time
        // than the one before.
        location.elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    private fun number(activity: MainActivity, id: Int) = text(activity, id).toDouble()

    @Test
    fun startMakesTheFolderShowsTheScreenAndAsksForLocation() {
        // Storage is granted, so that the location request is not cut short by a storage request in flight.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // The activity is built directly rather than through start(), so fine location is not
        // granted and the activity has to ask for it.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        assertEquals(File(app.filesDir, "Saved_Areas"), AreaCalculatorApp.saveFolder)
        assertTrue(AreaCalculatorApp.saveFolder.isDirectory)
        listOf(R.id.toolbar, R.id.drawer_layout, R.id.map_fragment, R.id.info_main_ll, R.id.main_fab, R.id.adView)
            .forEach { assertEquals(View.VISIBLE, activity.findViewById<View>(it).visibility) }
        assertEquals("m", text(activity, R.id.area_unit))
        assertEquals("m", text(activity, R.id.dist_unit))
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions.single())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        // One task only: asking again after a denial would go on for ever.
        shadowOf(Looper.getMainLooper()).runOneTask()
        // The same request object means that the one task run after the denial made no new
        // request.
        assertSame(request, shadowOf(activity).lastRequestedPermission)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        assertTrue(map(activity).isMyLocationEnabled)
        fix(45.0, 9.0, speed = 2.5f)
        // 2.5 m/s × 3.6 = 9 km/h, shown as 9.00.
        assertEquals("9.00", text(activity, R.id.tvSpeed))
    }

    @Test
    fun areaByTouchShowsThePerimeterThenTheArea() {
        val activity = start().get()
        val map = measure(activity, R.id.start_area_touch, square)
        assertEquals(4, map.markers.size)
        // Four taps give only three segments until done closes the shape, and the panel reads
        // Perimeter, 3 × 111.2 ≈ 333.6 m.
        assertEquals(3, map.polylines.size)
        assertEquals("Perimeter", text(activity, R.id.tvDisL))
        assertEquals(333.6, number(activity, R.id.tvDis), 1.0)

        menu(activity, R.id.action_done)
        // Done adds the fourth, closing side and shows the area, about 111.2² ≈ 12 364 m².
        assertEquals(4, map.polylines.size)
        assertEquals(12364.0, number(activity, R.id.tvArea), 20.0)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.tvArea).visibility)
    }

    @Test
    fun trackByTouchShowsTheLengthAndStaysOpen() {
        val activity = start().get()
        val map = measure(activity, R.id.start_track_touch, square.take(3))
        menu(activity, R.id.action_done)
        // Done closes nothing for a track: two segments stay, the length is 2 × 111.2 ≈ 222.4 m
        // and the area field is gone.
        assertEquals(2, map.polylines.size)
        assertEquals("Length", text(activity, R.id.tvDisL))
        assertEquals(222.4, number(activity, R.id.tvDis), 1.0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvArea).visibility)
    }

    @Test
    fun gpsPointToPointFollowsFixesAndAddsTheCurrentPosition() {
        val controller = start()
        val activity = controller.pause().resume().get()
        fix(0.0, 0.0, speed = 3f, accuracy = 5f)
        // 3 m/s × 3.6 = 10.8 km/h, and the accuracy of 5 m shows as 5.00.
        assertEquals("10.8", text(activity, R.id.tvSpeed))
        assertEquals("5.00", text(activity, R.id.tvAccuracy))

        choose(activity, R.id.start_area_gps)
        val map = map(activity)
        assertEquals(listOf(LatLng(0.0, 0.0)), map.markers.map { it.position })
        fix(0.0, 0.001)
        // In point-to-point mode a fix adds no marker, and add point takes the current position,
        // (0, 0.001), as the second marker.
        assertEquals(1, map.markers.size)
        menu(activity, R.id.action_add_point)
        assertEquals(2, map.markers.size)
        fix(0.001, 0.001)
        fix(0.002, 0.001)
        // Later fixes redraw only the line from the last added point to the current position, so
        // there are still two polylines.
        assertEquals(2, map.polylines.size)
        assertEquals(listOf(LatLng(0.0, 0.001), LatLng(0.002, 0.001)), map.polylines.last().points)
        menu(activity, R.id.action_done)
        val segment = listOf(LatLng(0.0, 0.0), LatLng(0.0, 0.001))
        // After done the line to the live position is gone, and both polylines run from (0, 0) to
        // (0, 0.001).
        assertEquals(listOf(segment, segment), map.polylines.map { it.points })
    }

    @Test
    fun autoGpsAddsAPointForEachFix() {
        val activity = start().get()
        fix(0.0, 0.0)
        choose(activity, R.id.start_track_gps)
        val map = map(activity)
        val auto = activity.findViewById<CheckBox>(R.id.check_box_auto_gps)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_layout_auto).visibility)

        auto.isChecked = true
        fix(0.0, 0.001)
        fix(0.0, 0.002)
        // With auto on, each fix adds a marker: the start point plus two fixes make three.
        assertEquals(3, map.markers.size)
        auto.isChecked = false
        fix(0.0, 0.003)
        // Unchecking goes back to point-to-point, so the next fix adds nothing.
        assertEquals(3, map.markers.size)
    }

    @Test
    fun editingRemovesMovesAndResetsPoints() {
        val activity = start().get()
        val map = measure(activity, R.id.start_area_touch, square)
        menu(activity, R.id.action_delete_point)
        // Delete removes the last point, leaving three markers, two segments and a length back at
        // 2 × 111.2 ≈ 222.4 m.
        assertEquals(3, map.markers.size)
        assertEquals(2, map.polylines.size)
        assertEquals(222.4, number(activity, R.id.tvDis), 1.0)

        val moved = LatLng(0.002, 0.001)
        map.markers[2].position = moved
        // A drag is imitated by moving the marker and firing drag end, after which the app reads
        // the marker's new position.
        map.onMarkerDragListener!!.onMarkerDragEnd(map.markers[2])
        assertEquals(listOf(square[0], square[1], moved), map.markers.map { it.position })
        assertEquals(listOf(square[1], moved), map.polylines.last().points)
        // The last side now spans 0.002° of latitude, about 222.4 m, so the length is 111.2 +
        // 222.4 = 333.6 m.
        assertEquals(333.6, number(activity, R.id.tvDis), 1.0)

        menu(activity, R.id.action_reset)
        assertEquals(0, map.markers.size)
        map.onMapClickListener!!.onMapClick(square[0])
        // Reset empties the map but keeps the tap mode, so the next tap starts a new measure.
        assertEquals(1, map.markers.size)
    }

    @Test
    fun satelliteSwitchesTheLiveMapAndTheLoadedOne() {
        val activity = start().get()
        val map = map(activity)
        menu(activity, R.id.action_satellite)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.mapType)
        menu(activity, R.id.action_satellite)
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)

        save(activity, "field")
        load(activity, 0)
        menu(activity, R.id.action_satellite)
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(activity).mapType)
        // After a load the item acts on the loaded map only, and the live map object keeps the
        // normal type.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.mapType)
    }

    /**
     * Starts a mode, taps the points, finishes and saves under name, by default using the
     * four-corner square as an area by tap.
     */
    private fun save(activity: MainActivity, name: String, mode: Int = R.id.start_area_touch, points: List<LatLng> = square) {
        measure(activity, mode, points)
        menu(activity, R.id.action_done)
        menu(activity, R.id.action_save)
        answer(name)
    }

    private fun load(activity: MainActivity, vararg indices: Int) {
        drawer(activity, R.id.menu_load_area)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Indices follow the order in which the dialog lists the saved files, and each index ticks
        // that item.
        indices.forEach { shadowOf(dialog).clickOnItem(it) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun saveWritesTheGpxFileAndRefusesAnUnfinishedMeasureOrAUsedName() {
        val activity = start().get()
        measure(activity, R.id.start_area_touch, square)
        menu(activity, R.id.action_save)
        assertEquals("The measure is not finished yet", ShadowToast.getTextOfLatestToast())

        menu(activity, R.id.action_done)
        menu(activity, R.id.action_save)
        answer("field")
        val gpx = File(AreaCalculatorApp.saveFolder, "field.GPX").readText()
        assertTrue(gpx.contains("<type>area</type>"))
        // There is one trkpt per corner: four points, with the first not repeated at the end.
        assertEquals(4, Regex("<trkpt").findAll(gpx).count())

        menu(activity, R.id.action_save)
        val first = ShadowAlertDialog.getLatestAlertDialog()
        answer("field")
        assertEquals("This name is already used", ShadowToast.getTextOfLatestToast())
        // A used name is refused with a toast, and a new name dialog is shown and left open, so
        // another name can be typed.
        assertNotSame(first, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    private fun sharedUri(activity: MainActivity): Uri {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        return send.getParcelableExtra(Intent.EXTRA_STREAM)!!
    }

    @Test
    fun shareSendsTheSavedFileThroughTheProvider() {
        val activity = start().get()
        menu(activity, R.id.action_share)
        assertEquals("Save the measure before sharing it", ShadowToast.getTextOfLatestToast())

        save(activity, "field")
        menu(activity, R.id.action_share)
        val uri = sharedUri(activity)
        assertEquals("content://quametra.tk.provider/saved_areas/field.GPX", uri.toString())
        // Reading the URI through the content resolver gives the file's own text, so the provider
        // serves the saved file.
        assertEquals(File(AreaCalculatorApp.saveFolder, "field.GPX").readText(),
            app.contentResolver.openInputStream(uri)!!.reader().use { it.readText() })
    }

    @Test
    fun loadDrawsTheChosenAreasAndShowsEachOnAMarkerTap() {
        val activity = start().get()
        save(activity, "field")
        save(activity, "path", R.id.start_track_touch, square.take(2))
        val names = AreaCalculatorApp.saveFolder.list()!!.map { it.removeSuffix(".GPX") }

        load(activity, 0, 1)
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.map_fragment) as LoadMapFragment
        val map = map(activity)
        // The square gives four markers and the path gives two, and their lines are black and
        // blue.
        assertEquals(6, map.markers.size)
        assertEquals(setOf(android.graphics.Color.BLACK, android.graphics.Color.BLUE), map.polylines.map { it.color }.toSet())
        assertEquals(names[0], activity.title)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.info_main_ll).visibility)

        // Markers carry their area's name as tag, and clicking one selects that area for the
        // title, the panel and share.
        map.onMarkerClickListener!!.onMarkerClick(map.markers.first { it.tag == "path" })
        assertEquals("path", activity.title)
        val panel = fragment.requireView()
        // A track has no area, so the panel shows a dash.
        assertEquals("-", panel.findViewById<TextView>(R.id.frg_map_loading_tvAreaValue).text)
        assertEquals("111.0 m", panel.findViewById<TextView>(R.id.frg_map_loading_tvPerimeterValue).text)
        menu(activity, R.id.action_share)
        assertEquals("content://quametra.tk.provider/saved_areas/path.GPX", sharedUri(activity).toString())

        // Back leaves the loaded view: the live map fragment, its button and its panel return, and
        // fixes reach the activity again.
        activity.onBackPressed()
        idle()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.map_fragment) !is LoadMapFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.main_fab).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.info_main_ll).visibility)
        fix(0.0, 0.0, speed = 2.5f)
        assertEquals("9.00", text(activity, R.id.tvSpeed))

        File(AreaCalculatorApp.saveFolder, "empty.GPX").writeText("")
        load(activity, 0, 1, 2)
        // Ticking all three files, one of them empty, still draws just the six markers of the
        // other two.
        assertEquals(6, map(activity).markers.size)
    }

    @Test
    fun settingsChooseTheUnitsThatThePanelsShow() {
        val activity = start().get()
        drawer(activity, R.id.menu_settings)
        // The drawer item starts SettingsActivity by intent, and that intent builds it here.
        val intent = shadowOf(activity).nextStartedActivity
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        val screen = settings.supportFragmentManager.findFragmentById(android.R.id.content) as PreferenceFragmentCompat
        // ListPreference values go to the default shared preferences, where PrefUtils reads them.
        screen.findPreference<ListPreference>("area_unit")!!.value = "HA_2"
        screen.findPreference<ListPreference>("distance_unit")!!.value = "KM"

        val next = start().get()
        assertEquals("ha", text(next, R.id.area_unit))
        assertEquals("km", text(next, R.id.dist_unit))
        measure(next, R.id.start_area_touch, square)
        menu(next, R.id.action_done)
        // 12 364 m² / 10 000 = 1.2364 ha, shown as 1.24, and 333.6 m / 1000 = 0.3336 km, shown as
        // 0.33.
        assertEquals("1.24", text(next, R.id.tvArea))
        assertEquals("0.33", text(next, R.id.tvDis))

        menu(next, R.id.action_save)
        answer("field")
        load(next, 0)
        val panel = (next.supportFragmentManager.findFragmentById(R.id.map_fragment) as Fragment).requireView()
        // The load panel keeps more digits: 1.2364 ha, and 0.3336 km rounded to three decimals.
        assertEquals("1.2364 ha", panel.findViewById<TextView>(R.id.frg_map_loading_tvAreaValue).text)
        assertEquals("0.334 km", panel.findViewById<TextView>(R.id.frg_map_loading_tvPerimeterValue).text)
    }

    @Test
    fun aMeasureSurvivesRecreation() {
        val controller = start()
        measure(controller.get(), R.id.start_area_touch, square.take(3))
        // Recreation rebuilds the activity from its saved state, so the map is a new object and is
        // fetched again.
        controller.recreate()
        idle()
        val activity = controller.get()
        val map = map(activity)
        assertEquals(square.take(3), map.markers.map { it.position })
        assertEquals(222.4, number(activity, R.id.tvDis), 1.0)
        map.onMapClickListener!!.onMapClick(square[3])
        // The three points and their 222.4 m come back, and the tap mode still accepts a fourth
        // point.
        assertEquals(4, map.markers.size)
    }
}
