/*
 * Names area, distance and speed units and maps each one to a short display tag.
 */
package quametra.tk.types

enum class Unit {
    //Area
    METER, HA_2, FEET_2, ACRES, MI_2,

    //Distance
    FEET, MI, KM,

    //speed
    KM_H, MI_H;

    companion object {
        /**
         * Tags carry no exponent, so FEET_2 and FEET both give ft, and MI_2 and MI both give mi.
         */
        fun toUnitTag(unit: Unit): String {
            return when(unit) {
                // Area
                Unit.METER -> "m"
                Unit.HA_2 -> "ha"
                Unit.FEET_2 -> "ft"
                Unit.ACRES -> "ac"
                Unit.MI_2 -> "mi"
                //Distance
                Unit.FEET -> "ft"
                Unit.MI -> "mi"
                Unit.KM -> "km"
                //Speed
                Unit.KM_H -> "km\\h"
                Unit.MI_H -> "mi\\h"
            }
        }
    }


}
