package arch

/** The caller's: maps an input to an output. */
fun interface Transform {
    /**
     * Both the input and the result may be null.
     */
    fun apply(input: Any?): Any?
}
