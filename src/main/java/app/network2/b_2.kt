/*
 * Passes three named i_2 values, Before, State and After, to Md.d_2 in that order; g() returns f.
 */
package app.network2

import Md.i_2

class b_2(private val f: Boolean = true) : Md.d_2(
    Before,
    State,
    After
) {
    companion object {
        val Before: i_2 = i_2("Before")
        val State: i_2 = i_2("State")
        val After: i_2 = i_2("After")
    }

    override fun g(): Boolean = f
}
