/*
 * Measures an area or a track on a map, from GPS fixes or from taps, and hands all point
 * collection and calculation state to one GenericMapManager made by MapManagerFactory. Once the
 * AreaMapFragment delivers its map, initMapManager gives the manager an ActivityListener, and the
 * manager uses it to push messages, area data and locations back to the info panel, the floating
 * button and the options menu. The bottom sheet and the options menu turn user actions into
 * manager calls, and onPrepareOptionsMenu shows only the actions the current CalculationMode
 * allows. Saved areas are GPX files in AreaCalculatorApp.saveFolder: saving records the path and
 * name that sharing needs, and loading shows LoadMapFragment on the back stack while live updates
 * are paused.
 */
package quametra.tk.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.core.view.GravityCompat

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.navigation.NavigationView

import quametra.tk.AreaCalculatorApp
import quametra.tk.CekoLog
import quametra.tk.R
import quametra.tk.exceptions.StatusException
import quametra.tk.fragments.AreaMapFragment
import quametra.tk.fragments.LoadMapFragment
import quametra.tk.interfaces.ActivityListener
import quametra.tk.interfaces.GenericMapManager
import quametra.tk.interfaces.MultiSelectionDialogListener
import quametra.tk.interfaces.StringSetListener
import quametra.tk.map.MapManagerFactory
import quametra.tk.types.AreaData
import quametra.tk.types.CalculationMode
import quametra.tk.types.MapManagerMsgType
import quametra.tk.types.Unit
import quametra.tk.types.isCalculation
import quametra.tk.types.isGPSCalculation
import quametra.tk.utils.Conversion
import quametra.tk.utils.GPXUtils
import quametra.tk.utils.MapUtils
import quametra.tk.utils.PrefUtils
import quametra.tk.utils.Util
import quametra.tk.utils.setVisible

import kotlinx.android.synthetic.main.activity_area.*

import java.io.File
import java.io.IOException

import kotlin.math.roundToInt

class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener, OnMapReadyCallback {

    /**
     * Stays empty until a save succeeds or setCurrentSelected runs; shareMap refuses to share
     * while this or currentName is empty.
     */
    private var currentPath: String = ""
    private var currentName: String = ""
    /**
     * Built eagerly because initViews places it and asks for its map during onCreate.
     */
    private val mapFragment = AreaMapFragment()
    /**
     * Built on first access; onBackPressed and satelliteOnOff read its isAdded, so it can exist
     * without ever being shown.
     */
    private val loadMapFragment by lazy { LoadMapFragment() }
    /**
     * One manager for the activity's whole life; it has no listener or map until initMapManager
     * runs from onMapReady.
     */
    private val areaMapManager: GenericMapManager = MapManagerFactory.createMapManager()
    /**
     * Both units are read from preferences once per activity instance, so onResume after a visit
     * to SettingsActivity still shows the cached units until the activity is recreated.
     */
    private val distanceUnit by lazy { PrefUtils.getDistanceUnit(this) }
    private val areaUnit by lazy { PrefUtils.getAreaUnit(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        CekoLog.d("onCreate started")
        setContentView(R.layout.activity_area)
        initViews()
        CekoLog.d("onCreate finish")

        // The storage permission is requested only when it has not been granted.
        if (isStoragePermissionMissing()) {
            val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ActivityCompat.requestPermissions(this, permissions, STORAGE_PERMISSION_REQ)
        }

        title = ""

        // The completion callback is empty and the ad load below is requested right away, without
        // waiting for initialization.
        MobileAds.initialize(this) { }

        val adView = findViewById<AdView>(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }

    override fun onPause() {
        super.onPause()
        // When the manager reports automatic calculation, updates keep running while the activity
        // is paused; otherwise they stop here and onResume restarts them.
        if (!areaMapManager.isCalculationAuto()) {
            areaMapManager.stopUpdates()
        }
    }

    override fun onResume() {
        super.onResume()
        // Restarts the updates that onPause stopped; before the map is ready there is no client yet.
        areaMapManager.startUpdates()
        setupUnitsViews()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        // The manager restores its values before super restores the views.
        areaMapManager.restoreValuesFromBundle(savedInstanceState)
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        areaMapManager.onSaveInstanceState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Sets up the toolbar and drawer, places the map fragment and asks for its map, so onMapReady
     * and then initMapManager run once the map exists.
     */
    private fun initViews() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        val toggle = ActionBarDrawerToggle(
            this, drawer_layout, toolbar,
            R.string.navigation_drawer_open, R.string.navigation_drawer_close
        )
        drawer_layout.setDrawerListener(toggle)
        toggle.syncState()

        nav_view.setNavigationItemSelectedListener(this)

        val fragmentManager = supportFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        fragmentTransaction.replace(R.id.map_fragment, mapFragment)
        fragmentTransaction.commit()
        mapFragment.getMapAsync(this)

        main_fab.setOnClickListener { _ -> showBottomSheet() }
        // The new checked value is ignored; each change of the box just toggles the manager's GPS
        // calculation once.
        check_box_auto_gps.setOnCheckedChangeListener { _, _ ->
            areaMapManager.switchGPSCalculation()
        }
    }

    private fun addCurrentPoint() {
        areaMapManager.addPoint()
    }

    private fun removeLastPoint() {
        areaMapManager.removePoint()
    }

    private fun stopCalculation() {
        areaMapManager.stopCalculation()
    }

    private fun resetCalculation() {
        // The mode is read before reset so the same mode can be started again on an empty shape;
        // for example, a reset during TRACK_TAP clears the points and starts TRACK_TAP again,
        // while NONE or DONE start nothing.
        val calculationMode = areaMapManager.getCalculationMode()
        areaMapManager.reset()
        setupUnitsViews()
        if (calculationMode != CalculationMode.NONE && calculationMode != CalculationMode.DONE) {
            areaMapManager.startCalculation(calculationMode)
        }
    }

    /**
     * Switches the satellite layer of whichever map is showing: the loaded-areas map if its
     * fragment is added, else the live map.
     */
    private fun satelliteOnOff() {
        if (loadMapFragment.isAdded) loadMapFragment.satelliteMapSwitch()
        else areaMapManager.satelliteMapSwitch()
    }


    /**
     * Each of the four sheet entries starts one CalculationMode and closes the sheet.
     */
    private fun showBottomSheet() {
        val dialog = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.bottom_sheet_add_new, null)
        dialog.setContentView(view)
        dialog.show()
        view.findViewById<LinearLayout>(R.id.start_area_gps).setOnClickListener {
            startCalculation(dialog, CalculationMode.AREA_P2P)
        }
        view.findViewById<LinearLayout>(R.id.start_area_touch).setOnClickListener {
            startCalculation(dialog, CalculationMode.AREA_TAP)
            // Of the four options, only the tap-area one also stops location updates after
            // starting.
            areaMapManager.stopUpdates()
        }
        view.findViewById<LinearLayout>(R.id.start_track_gps).setOnClickListener {
            startCalculation(dialog, CalculationMode.TRACK_P2P)
        }
        view.findViewById<LinearLayout>(R.id.start_track_touch).setOnClickListener {
            startCalculation(dialog, CalculationMode.TRACK_TAP)
        }
    }

    private fun startCalculation(
        dialog: BottomSheetDialog,
        mode: CalculationMode
    ) {
        areaMapManager.startCalculation(mode)
        dialog.dismiss()
    }

    /**
     * Sends the current GPX file through the FileProvider authority packageName + ".provider"; the
     * read-URI grant lets the receiving app open it.
     */
    private fun shareMap() {
        val intent = Intent()
        intent.action = Intent.ACTION_SEND
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_footer))

        // Both values come from a successful save or from setCurrentSelected; with either empty,
        // only an error toast is shown.
        if (currentName.isNotEmpty() && currentPath.isNotEmpty()) {
            val file = File(currentPath)
            val fileUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".provider", file
            )
            intent.putExtra(Intent.EXTRA_SUBJECT, currentName)
            intent.putExtra(Intent.EXTRA_STREAM, fileUri)
            intent.type = "text/plain"
            startActivity(Intent.createChooser(intent, null))
        } else {
            Toast.makeText(this, R.string.internal_error, Toast.LENGTH_LONG).show()
        }
    }

    private fun isStoragePermissionMissing(): Boolean {
        return isPermissionMissing(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun isPermissionMissing(permission: String): Boolean {
        return ActivityCompat.checkSelfPermission(
            this,
            permission
        ) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * The calls at the end keep their order: the manager gets its listener and context, then the
     * map, and only then starts updates.
     */
    private fun initMapManager(googleMap: GoogleMap) {
        // Without any location permission the manager is not started and the permission is requested
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            manageManagerMsg(
                MapManagerMsgType.PERMISSION_MISSING,
                getString(R.string.location_permission_missing)
            )
            return
        }

        val activityListener = object : ActivityListener {
            override fun onManagerMsg(errorType: MapManagerMsgType, msg: String) {
                Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show()
                manageManagerMsg(errorType, msg)
            }

            override fun getActivityContext(): Context {
                return this@MainActivity
            }

            // Rebuilds the info panel from each new AreaData: the panel shows only while a
            // calculation type is set, and the area row only for area calculations.
            override fun onAreaDataChanged(newAreaData: AreaData) {
                val areaCalculation = newAreaData.isAreaCalculation()
                setVisible(
                    findViewById(R.id.RelativeSecond),
                    newAreaData.calculationType.isNotBlank()
                )
                setVisible(findViewById(R.id.tvAreaL), areaCalculation)
                setVisible(findViewById(R.id.tvArea), areaCalculation)
                setVisible(findViewById(R.id.area_unit), areaCalculation)

                if (areaCalculation) findViewById<TextView>(R.id.tvDisL).setText(R.string.perimeter_label)
                else findViewById<TextView>(R.id.tvDisL).setText(R.string.length_label)

                // The auto-GPS row shows only while the shape is unfinished and the current mode
                // is a GPS mode; for example, TRACK_P2P in progress shows it, while AREA_TAP or
                // any finished shape hides it.
                setVisible(
                    findViewById(R.id.main_layout_auto),
                    !(newAreaData.isAreaDone || !areaMapManager.getCalculationMode().isGPSCalculation())
                )

                if (newAreaData.isAreaDone && areaCalculation) {
                    // The area is rounded to a whole number before unit conversion, so 1234.6
                    // becomes 1235.0 and only then is converted to areaUnit.
                    val area = MapUtils.computeArea(newAreaData.listOfPoints).roundToInt().toDouble()
                    findViewById<TextView>(R.id.tvArea).text = Util.formatValue(Conversion.convertArea(area, areaUnit))
                }
                // The button is hidden while a calculation is in progress and shown again once it
                // is done or none is set.
                if (!newAreaData.isAreaDone && newAreaData.calculationType.isNotBlank()) {
                    main_fab.hide()
                } else {
                    main_fab.show()
                }

                // The same computeTrack value is labelled as the perimeter for areas and as the
                // length for tracks.
                val track = MapUtils.computeTrack(newAreaData.listOfPoints)
                findViewById<TextView>(R.id.tvDis).text = Util.formatValue(Conversion.convertDistance(track, distanceUnit))

                // Makes onPrepareOptionsMenu run again, so the visible actions follow the new
                // state.
                invalidateOptionsMenu()
            }

            override fun onLocationChanged(location: Location) {
                // Speed comes in m/s and is shown in km/h; accuracy comes in metres.
                val speed = location.speed.toDouble() * 3.6
                val accuracy = Conversion.convertDistance(location.accuracy.toDouble(), distanceUnit)
                // For example, 2.5 m/s is shown as 9.0 km/h; accuracy uses the same distance unit
                // as the track.
                findViewById<TextView>(R.id.tvSpeed).text = Util.formatValue(speed)
                findViewById<TextView>(R.id.tvAccuracy).text = Util.formatValue(accuracy)
            }
        }
        areaMapManager.initMapManager(this, activityListener)
        areaMapManager.setGoogleMap(googleMap)
        areaMapManager.startUpdates()
    }

    /**
     * Only PERMISSION_MISSING triggers an action: a fine-location request whose answer reaches
     * onRequestPermissionsResult with MY_PERMISSIONS_ACCESS_FINE_LOCATION. Other types are only
     * logged here.
     */
    private fun manageManagerMsg(type: MapManagerMsgType, msg: String) {
        CekoLog.d("Msg from mapManager: $type $msg")
        when (type) {
            MapManagerMsgType.PERMISSION_MISSING -> {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    MY_PERMISSIONS_ACCESS_FINE_LOCATION
                )
            }
            else -> {
            }
        }
    }

    override fun onBackPressed() {
        // Read before super.onBackPressed, because back pops the LoadMapFragment transaction;
        // comparing before and after tells whether this press left the loaded areas.
        val loadedAreasShown = loadMapFragment.isAdded
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
        // The button comes back once no loaded areas are shown and no calculation is running.
        if (!loadMapFragment.isAdded
            && !areaMapManager.getCalculationMode().isCalculation()
        ) {
            main_fab.show()
        }
        // Leaving the loaded areas brings back the info panel and the live updates stopped for them.
        if (loadedAreasShown && !loadMapFragment.isAdded) {
            setVisible(findViewById(R.id.info_main_ll), true)
            areaMapManager.startUpdates()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add_point -> addCurrentPoint()
            R.id.action_delete_point -> removeLastPoint()
            R.id.action_reset -> resetCalculation()
            R.id.action_save -> saveArea()
            R.id.action_share -> shareMap()
            R.id.action_done -> stopCalculation()
            R.id.action_satellite -> satelliteOnOff()
        }
        // Every item falls through to super, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Visibility per mode: in AREA_P2P and TRACK_P2P, done, delete, reset and add point show; in
     * the tap modes the same without add point; in DONE only save; and share depends only on
     * isSaved.
     */
    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        if (menu == null) return super.onPrepareOptionsMenu(menu)

        val calculationMode = areaMapManager.getCalculationMode()

        var visible = calculationMode == CalculationMode.DONE
        menu.findItem(R.id.action_save).setVisible(visible)
        visible = areaMapManager.isSaved()
        menu.findItem(R.id.action_share).setVisible(visible)
        visible = calculationMode != CalculationMode.NONE && calculationMode != CalculationMode.DONE
        menu.findItem(R.id.action_done).setVisible(visible)
        visible = calculationMode != CalculationMode.NONE && calculationMode != CalculationMode.DONE
        menu.findItem(R.id.action_delete_point).setVisible(visible)
        visible = calculationMode == CalculationMode.AREA_P2P || calculationMode == CalculationMode.TRACK_P2P
        menu.findItem(R.id.action_add_point).setVisible(visible)
        visible = calculationMode != CalculationMode.NONE && calculationMode != CalculationMode.DONE
        menu.findItem(R.id.action_reset).setVisible(visible)


        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Returning false keeps NavigationView from marking the chosen item as selected; the drawer is
     * closed in either case.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_load_area -> showAreaSelectionDialog()
            R.id.menu_settings -> startActivity(Intent(this, SettingsActivity::class.java))
        }
        drawer_layout?.closeDrawer(GravityCompat.START)
        invalidateOptionsMenu()
        return false
    }

    private fun showAreaSelectionDialog() {
        // A null listing, such as a missing folder, becomes an empty list; the indices returned by
        // the dialog refer to this same array, so its order is what maps choices back to files.
        val areaList = AreaCalculatorApp.saveFolder.list() ?: emptyArray()
        val listener = MultiSelectionDialogListener(object :
            MultiSelectionDialogListener.MultiChoiceIndicesListener {
            override fun onMultiChoiceIndicesListener(indices: ArrayList<Int>) {
                val listOfAreaData: MutableList<AreaData> = mutableListOf()
                // An empty selection does nothing: no fragment change and updates keep running.
                if (indices.isEmpty()) return
                for (index in indices) {
                    val path: String = AreaCalculatorApp.saveFolder.absolutePath +
                            File.separator +
                            areaList[index]
                    val areaData: AreaData = GPXUtils.loadArea(File(path))
                    listOfAreaData.add(areaData)
                }
                loadMapFragment.setAreaList(listOfAreaData)
                // The fragment is replaced and put on the back stack only when not already shown,
                // so a second load just swaps its list without adding another back entry.
                if (!loadMapFragment.isAdded) {
                    supportFragmentManager.beginTransaction().run {
                        replace(R.id.map_fragment, loadMapFragment)
                        addToBackStack(null)
                        commit()
                    }
                }

                // Logs the whole folder listing, not only the chosen entries.
                CekoLog.d("Loading ${areaList.joinToString(",")}")

                // Live updates, the button and the info panel stay off until onBackPressed sees
                // the loaded areas leave.
                areaMapManager.stopUpdates()
                main_fab.hide()
                setVisible(findViewById(R.id.info_main_ll), false)
            }
        })
        Util.showMultiSelectionDialog(
            this,
            getString(R.string.dialog_load_title),
            areaList,
            listener
        )
    }

    override fun onMapReady(googleMap: GoogleMap) {
        initMapManager(googleMap)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // An answer to the location request that denies nothing re-requests the map, which re-runs
        // the permission check in initMapManager; a denial stops there, so it is not asked again and
        // again. The storage request result is ignored.
        if (requestCode == MY_PERMISSIONS_ACCESS_FINE_LOCATION && PackageManager.PERMISSION_DENIED !in grantResults) {
            mapFragment.getMapAsync(this)
        }
    }

    private fun setupUnitsViews() {
        findViewById<TextView>(R.id.area_unit).text = Unit.toUnitTag(areaUnit)
        findViewById<TextView>(R.id.dist_unit).text = Unit.toUnitTag(distanceUnit)
        findViewById<TextView>(R.id.accuracy_unit).text = Unit.toUnitTag(distanceUnit)
        findViewById<TextView>(R.id.speed_unit).text = Unit.toUnitTag(Unit.KM_H)
    }

    /**
     * The folder listing is taken before the name dialog opens, and the typed name gets ".GPX"
     * appended before it is compared, case-sensitively, with that listing.
     */
    internal fun saveArea() {
        if (!areaMapManager.isReadyToSave()) {
            CekoLog.d("Map data not ready to save")
            Toast.makeText(this, getString(R.string.data_not_ready_to_save), Toast.LENGTH_LONG)
                .show()
            return
        }
        val areaList = AreaCalculatorApp.saveFolder.list()
        val listener = object : StringSetListener {
            override fun onStringSet(strValue: String) {
                val name = "$strValue.GPX"
                if (areaList == null) return
                for (element in areaList) {
                    if (element == name) {
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.file_name_already_used),
                            Toast.LENGTH_LONG
                        ).show()
                        // On a name clash the toast is shown and the whole save flow starts again,
                        // with a fresh listing and a new dialog.
                        saveArea()
                        return
                    }
                }
                try {
                    // On success, the full file path and the name without its extension are kept
                    // for shareMap; an IOException and a StatusException each show their own
                    // message and leave both values unchanged.
                    val file = areaMapManager.saveData(name)
                    currentPath = file.absolutePath
                    currentName = strValue
                } catch (e: IOException) {
                    CekoLog.d("Problems on saving ",e)
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.msg_saving_error),
                        Toast.LENGTH_LONG
                    ).show()
                } catch (e: StatusException) {
                    CekoLog.d("Problems with app status ",e)
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.msg_saving_error_2),
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
        Util.showInputDialog(this, getString(R.string.dialog_save_title), listener)
    }

    /**
     * Builds the path in the same form as saveArea, so shareMap finds the file; for example,
     * "Field" becomes saveFolder/Field.GPX.
     */
    fun setCurrentSelected(areaName: String) {
        currentName = areaName
        currentPath = AreaCalculatorApp.saveFolder.absolutePath +
                File.separator +
                "$areaName.GPX"
    }

    /**
     * The request codes tell the permission answers apart; onRequestPermissionsResult acts only on
     * the location one.
     */
    companion object {
        private const val MY_PERMISSIONS_ACCESS_FINE_LOCATION: Int = 122
        private const val STORAGE_PERMISSION_REQ: Int = 12
    }
}
