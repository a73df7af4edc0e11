/*
 * Lists three area and three track input modes, plus NONE and DONE.
 */
package quametra.tk.types

enum class CalculationMode {
    AREA_AUTO, AREA_P2P, AREA_TAP, TRACK_AUTO, TRACK_P2P, TRACK_TAP, NONE, DONE
}
