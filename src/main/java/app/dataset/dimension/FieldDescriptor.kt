package app.dataset.dimension

/**
 * One value a plot cell can take (a dimension, a treatment, or a name typed in for a new one): its
 * id as text and the name shown for it. Option lists sort by sortKey, which is the name unless an
 * implementation says otherwise.
 */
interface FieldDescriptor {
    val idValue: String
    val name: String
    val sortKey: String
        get() = name
}
