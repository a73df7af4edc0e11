/*
 * Converts values held in meters or square meters into a chosen unit by dividing by that unit's
 * size.
 */
package quametra.tk.utils

import quametra.tk.types.Unit

object Conversion {
    /**
     * Expects square meters; for example 20000 with HA_2 gives 2.0, and a distance or speed unit
     * gives -1.0.
     */
    fun convertArea(value: Double, pref: Unit): Double {
        return when (pref) {
            Unit.METER -> {
                value // default unit in m
            }

            Unit.HA_2 -> {
                value / 10000.0
            }

            Unit.FEET_2 -> {
                value / 0.0929
            }

            Unit.ACRES -> {
                value / 4046.8
            }

            Unit.MI_2 -> {
                value / 2589988.11
            }

            // should never come here
            else -> {
                -1.0
            }
        }
    }

    /**
     * Expects meters, so 1609.3 with MI gives 1.0; a null value throws on the four distance units,
     * while any other unit returns -1.0.
     */
    fun convertDistance(value: Double?, targetUnit: Unit): Double {
        return when (targetUnit) {
            Unit.METER -> {
                value!!
            }

            Unit.FEET -> {
                value!! / 0.3048
            }

            Unit.MI -> {
                value!! / 1609.3
            }

            Unit.KM -> {
                value!! / 1000.0
            }

            // should never come here
            else -> {
                -1.0
            }
        }
    }
}
