package app.messages.android

/** Value holder for four items. */
data class Quadruple<T1, T2, T3, T4>(val t1: T1, val t2: T2, val t3: T3, val t4: T4) {
    /**
     * Replaces the data-class default text: the output is labelled NTuple4.
     */
    override fun toString(): String {
        return "NTuple4(t1=$t1, t2=$t2, t3=$t3, t4=$t4)"
    }
}
