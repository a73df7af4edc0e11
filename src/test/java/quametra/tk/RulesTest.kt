/*
 * Exercises the utilities and state classes directly, with no activity: each test builds its own
 * GPX file, ManagerStatus, listener or manager and checks results by value. File tests write into
 * AreaCalculatorApp.saveFolder and read back through GPXUtils, while the ManagerStatus tests
 * follow a status through setMode, setDone and a Bundle round trip.
 */
package quametra.tk

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import com.google.android.gms.maps.model.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import quametra.tk.exceptions.StatusException
import quametra.tk.interfaces.MultiSelectionDialogListener
import quametra.tk.map.MapManagerFactory
import quametra.tk.types.AreaData
import quametra.tk.types.CalculationMode
import quametra.tk.types.ManagerStatus
import quametra.tk.types.Unit
import quametra.tk.utils.Conversion
import quametra.tk.utils.GPXUtils
import quametra.tk.utils.Util
import java.io.File

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val points = arrayListOf(LatLng(45.0, 9.0), LatLng(45.001, 9.0), LatLng(45.001, 9.001))

    @Test
    fun gpxRoundTripKeepsPointsTypeAndName() {
        val path = File(AreaCalculatorApp.saveFolder, "walk.GPX").path
        // A file already at the path is overwritten, not appended to.
        GPXUtils.saveArea(arrayListOf(LatLng(1.0, 2.0)), path, AreaData.AREA_TYPE, "walk", 0.0)
        // The result of saveArea goes straight into loadArea, and the single point of the first
        // save must not show up among the three loaded ones.
        val area = GPXUtils.loadArea(GPXUtils.saveArea(points, path, AreaData.TRACK_TYPE, "walk", 222.4))
        assertEquals(points, area.listOfPoints)
        assertEquals(AreaData.TRACK_TYPE, area.calculationType)
        assertEquals("walk", area.areaName)
        assertTrue(area.isAreaDone)
    }

    @Test
    fun gpxWithABrokenPointKeepsThePointsReadBeforeIt() {
        val file = File(AreaCalculatorApp.saveFolder, "broken.GPX")
        // The third trkpt has no lat, so reading stops there: the fourth, well-formed point is
        // lost too, while the type still comes from <type>area</type>.
        file.writeText(
            """<gpx><trk><type>area</type><trkseg>
            <trkpt lat="1.0" lon="2.0"></trkpt><trkpt lat="3.0" lon="4.0"></trkpt>
            <trkpt lon="5.0"></trkpt><trkpt lat="6.0" lon="7.0"></trkpt>
            </trkseg></trk></gpx>"""
        )
        val area = GPXUtils.loadArea(file)
        assertEquals(listOf(LatLng(1.0, 2.0), LatLng(3.0, 4.0)), area.listOfPoints)
        assertTrue(area.isAreaCalculation())
    }

    @Test
    fun conversionHandlesEachUnitOfItsKind() {
        // 20 000 m² is 2 ha at 10 000 m² a hectare, about 215 285 ft² at 0.09290304 m² a square
        // foot, and about 4.942 acres, while 2 589 988.11 m² is one square mile.
        assertEquals(20000.0, Conversion.convertArea(20000.0, Unit.METER), 1e-9)
        assertEquals(2.0, Conversion.convertArea(20000.0, Unit.HA_2), 1e-9)
        assertEquals(215285.25, Conversion.convertArea(20000.0, Unit.FEET_2), 0.01)
        assertEquals(4.942, Conversion.convertArea(20000.0, Unit.ACRES), 0.001)
        assertEquals(1.0, Conversion.convertArea(2589988.11, Unit.MI_2), 1e-9)
        assertEquals(1609.3, Conversion.convertDistance(1609.3, Unit.METER), 1e-9)
        // 30.48 m is 100 ft at 0.3048 m a foot, and the 1e-9 tolerance means a mile is taken as
        // exactly 1609.3 m.
        assertEquals(100.0, Conversion.convertDistance(30.48, Unit.FEET), 1e-9)
        assertEquals(1.0, Conversion.convertDistance(1609.3, Unit.MI), 1e-9)
        assertEquals(1.6093, Conversion.convertDistance(1609.3, Unit.KM), 1e-9)
    }

    @Test
    fun conversionGivesMinusOneForAUnitOfTheWrongKind() {
        // A unit of the other kind gives -1 rather than an exception, and the zero delta demands
        // exactly -1.
        assertEquals(-1.0, Conversion.convertArea(1.0, Unit.KM), 0.0)
        assertEquals(-1.0, Conversion.convertDistance(1.0, Unit.HA_2), 0.0)
    }

    @Test
    fun theDefaultLogLevelKeepsWarningsAndDropsDebugOutput() {
        CekoLog.d("debug")
        CekoLog.w("AreaGPS", "warning")
        // Only the AreaGPS tag is read, so the check holds as long as the untagged debug call
        // writes nothing under that tag.
        assertEquals(listOf("warning"), ShadowLog.getLogsForTag("AreaGPS").map { it.msg })
    }

    @Test
    fun formatValueShowsFewerDecimalsAsTheValueGrows() {
        // 3.14159 keeps two decimals, 42.718 keeps one, and 512.6 keeps none and rounds up to 513.
        assertEquals("3.14", Util.formatValue(3.14159))
        assertEquals("42.7", Util.formatValue(42.718))
        assertEquals("513", Util.formatValue(512.6))
    }

    @Test
    fun aModeSetsTheTypeAndDoneKeepsIt() {
        val status = ManagerStatus()
        // A fresh status has no value yet and reports -1.
        assertEquals(-1.0, status.getCalculationValue(), 0.0)
        status.setMode(CalculationMode.TRACK_TAP)
        assertEquals(AreaData.TRACK_TYPE, status.calculationType)
        status.setMode(CalculationMode.AREA_AUTO)
        assertTrue(status.isAreaCalculation())
        // setDone switches the mode to DONE but keeps the type of the last mode: AREA from
        // AREA_AUTO, not TRACK from the earlier TRACK_TAP.
        status.setDone()
        assertTrue(status.isDone)
        assertEquals(CalculationMode.DONE, status.calculationMode)
        assertEquals(AreaData.AREA_TYPE, status.calculationType)
    }

    @Test
    fun switchAutoGpsTogglesOnlyAutoAndPointToPoint() {
        mapOf(
            CalculationMode.AREA_AUTO to CalculationMode.AREA_P2P,
            CalculationMode.AREA_P2P to CalculationMode.AREA_AUTO,
            CalculationMode.TRACK_AUTO to CalculationMode.TRACK_P2P,
            CalculationMode.TRACK_P2P to CalculationMode.TRACK_AUTO,
            CalculationMode.AREA_TAP to CalculationMode.AREA_TAP,
            CalculationMode.TRACK_TAP to CalculationMode.TRACK_TAP,
            CalculationMode.NONE to CalculationMode.NONE
        ).forEach { (from, to) ->
            val status = ManagerStatus()
            // Each pair runs on a fresh status: the GPS modes swap auto and point-to-point within
            // their kind, while tap modes and NONE stay as they are.
            status.setMode(from)
            status.switchAutoGPSCalculation()
            assertEquals(to, status.calculationMode)
        }
    }

    @Test
    fun instanceStateRoundTrips() {
        val status = ManagerStatus()
        status.setMode(CalculationMode.TRACK_P2P)
        points.forEach { status.addLocation(it) }
        status.setDone()
        val bundle = Bundle()
        // The type must be saved apart from the mode, because once the mode is DONE it no longer
        // tells a track from an area.
        status.saveInstanceState(bundle)

        val restored = ManagerStatus()
        restored.restoreInstanceState(bundle)
        assertEquals(points, restored.listOfPoints)
        assertEquals(CalculationMode.DONE, restored.calculationMode)
        assertEquals(AreaData.TRACK_TYPE, restored.calculationType)
        assertTrue(restored.isDone)
    }

    @Test
    fun multiSelectionKeepsEachCheckedIndexOnce() {
        var chosen = listOf<Int>()
        val listener = MultiSelectionDialogListener(object : MultiSelectionDialogListener.MultiChoiceIndicesListener {
            override fun onMultiChoiceIndicesListener(indices: ArrayList<Int>) {
                chosen = indices.toList()
            }
        })
        val dialog = AlertDialog.Builder(RuntimeEnvironment.getApplication()).create()
        // Trace: 3 and 1 are checked, checking 1 again changes nothing, and 3 is unchecked and
        // checked again, so the list is [1, 3], with one entry per index, handed over only on the
        // positive button.
        listener.onClick(dialog, 3, true)
        listener.onClick(dialog, 1, true)
        listener.onClick(dialog, 1, true)
        listener.onClick(dialog, 3, false)
        listener.onClick(dialog, 3, true)
        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf(1, 3), chosen)
    }

    @Test
    fun saveDataRefusesAMeasureWithNoTypeOrNotFinished() {
        // A new manager has no type, so saving throws. After startCalculation(AREA_TAP) it has a
        // type but is not done, so saving throws again, and no file is left behind.
        val manager = MapManagerFactory.createMapManager()
        assertThrows(StatusException::class.java) { manager.saveData("a.GPX") }
        manager.startCalculation(CalculationMode.AREA_TAP)
        assertThrows(StatusException::class.java) { manager.saveData("a.GPX") }
        assertFalse(File(AreaCalculatorApp.saveFolder, "a.GPX").exists())
    }
}
