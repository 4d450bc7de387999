/*
 * Passes five named i_2 values to Md.d_2, Receive through After, in order; State and After are
 * private here and separate instances from those in b_2.
 */
package app.network2

import Md.i_2

class f_2(private val f: Boolean = true) : Md.d_2(
    Receive,
    Parse,
    Transform,
    State,
    After
) {
    companion object {
        val Receive: i_2 = i_2("Receive")
        val Parse: i_2 = i_2("Parse")
        val Transform: i_2 = i_2("Transform")

        private val State: i_2 = i_2("State")
        private val After: i_2 = i_2("After")
    }

    override fun g(): Boolean = f
}
