/*
 * Classifies modes: the six area and track modes count as calculations, and only the AUTO and P2P
 * ones use GPS.
 */
@file:JvmName("CalculationModeKt")

package quametra.tk.types

fun CalculationMode.isCalculation(): Boolean {
    return this != CalculationMode.DONE && this != CalculationMode.NONE
}

fun CalculationMode.isGPSCalculation(): Boolean {
    return this == CalculationMode.AREA_AUTO || this == CalculationMode.AREA_P2P || this == CalculationMode.TRACK_AUTO || this == CalculationMode.TRACK_P2P
}
