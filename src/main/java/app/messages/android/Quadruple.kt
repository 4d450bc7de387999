package app.messages.android

/** Value holder for four items. */
data class Quadruple (val t: Any?, val t2: Any?, val t3: Any?, val t4: Any?) {
    /**
     * Replaces the data-class default text: the output is labelled NTuple4 and shows property t as
     * t1.
     */
    override fun toString(): String {
        return "NTuple4(t1=$t, t2=$t2, t3=$t3, t4=$t4)"
    }
}
