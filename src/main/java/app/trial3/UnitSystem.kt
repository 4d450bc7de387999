package app.trial3

import db.query.b_2

data class UnitSystem(
    val id: Int,
    val name: String
) {
    /**
     * Holds the converter between the Int id and its stored Long form.
     */
    class IdAdapter(val idAdapter: b_2<Int, Long>)
}
