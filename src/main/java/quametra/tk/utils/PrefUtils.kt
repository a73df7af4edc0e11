/*
 * Maps a stored preference string to a Unit constant by its enum name, and falls back to METER
 * when no context is given or nothing is stored yet.
 */
package quametra.tk.utils

import android.content.Context
import androidx.preference.PreferenceManager
import quametra.tk.types.Unit

/**
 * Reads the units chosen in SettingsActivity. Metres are the default, as in Conversion.
 */
object PrefUtils {
    private const val AREA_UNIT_KEY = "area_unit"
    private const val DISTANCE_UNIT_KEY = "distance_unit"

    fun getAreaUnit(context: Context?) = getUnit(context, AREA_UNIT_KEY)

    fun getDistanceUnit(context: Context?) = getUnit(context, DISTANCE_UNIT_KEY)

    private fun getUnit(context: Context?, key: String): Unit {
        context ?: return Unit.METER
        val name = PreferenceManager.getDefaultSharedPreferences(context).getString(key, null)
        // The stored text must be an exact Unit name, such as HA_2, because valueOf throws
        // IllegalArgumentException for any other.
        return if (name == null) Unit.METER else Unit.valueOf(name)
    }
}
