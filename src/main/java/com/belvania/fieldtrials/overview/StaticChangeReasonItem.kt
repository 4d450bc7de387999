/*
 * Predefined change reasons, each pairing a string resource for display with a fixed code. The
 * code stays the same whatever the resource resolves to.
 */
package com.belvania.fieldtrials.overview

import com.belvania.fieldtrials.R

enum class StaticChangeReasonItem(val textResource: Int, val code: String) {
    WEATHER_DAMAGE(R.string.weather_damage, "WEATHER"),
    ANIMAL_DAMAGE(R.string.animal_damage, "ANIMAL"),
    DONT_KNOW(R.string.dont_know, "DONT_KNOW"),
    MISTAKE(R.string.mistake, "MISTAKE"),
    OTHER(R.string.other, "OTHER")
}
