/*
 * Orders v_2 instances ascending by d() cast to Int?; a null result sorts first, and a non-Int
 * result throws ClassCastException.
 */
package app.trial4

import Qe.v_2

class PairCountComparator : Comparator<v_2<*, *>> {
    override fun compare(p1: v_2<*, *>, p2: v_2<*, *>): Int {
        return compareValues(p1.d() as Int?, p2.d() as Int?)
    }
}
