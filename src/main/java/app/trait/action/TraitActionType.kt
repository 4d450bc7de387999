/*
 * String codes for the four action kinds, each assigned by one branch of toTraitAction.
 */
package app.trait.action

enum class TraitActionType(val value: String) {
    SET_VALUE("set_value"),
    PLAY_SOUND("play_sound"),
    STANDARD_CANOPY("calculate_canopy_standard"),
    AI_CANOPY("calculate_canopy_ai");
}
